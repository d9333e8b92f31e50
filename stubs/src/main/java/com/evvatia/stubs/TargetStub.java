/*
 * Target-system stand-in (test/dev only, not part of the module): the platform the module publishes orders, org/user
 * syncs, serials, cells and attachment requests to through its DataPublisher (WebServicePublisher, HTTP POST of JSON).
 * It keeps every request (one JSON line each in /tmp/evvatia-stubs/target/requests.jsonl, served back on GET /requests)
 * and answers each with {"res_code", "res_msg", "payload"} computed from the request:
 *   body with "master_dtls"  -> payload [{type, type_id, lacciDataIds, isValid, details:[{lacciDataIds, isValid, ref_id}]}]
 *   body with "cell_dtls"    -> payload [{isValid, cell_ids:["lac~cell", ..]}] (accepted group, refused group)
 *   body with "serials"      -> payload {success:[{prd_slno, prd_code}], failure:[{prd_slno, prd_code, reason}]}
 *   path containing "attachment" -> payload [{file_name, file_type, file_data (Base64 of the request)}]
 *   anything else            -> payload {ord_master_id, org_id, user_id, query:{_id}}, all = 100000 + request number
 * Refusal: a request (or, for the item lists above, an item) holding the text REFUSE gets res_code 101 (items:
 * isValid false / failure with a reason), as does any request whose URL path holds REFUSE (e.g. /dwh/REFUSE); a body with FAIL500 gets HTTP 500; a body that is not JSON (a plain upload) is accepted as it is.
 * usage: java -cp ... com.evvatia.stubs.TargetStub [port]   (default 8089)
 */
package com.evvatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TargetStub {

    static final Path LOG = Path.of("/tmp/evvatia-stubs/target/requests.jsonl");
    static final String REFUSE = "REFUSE";
    static long count;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Files.createDirectories(LOG.getParent());
        count = Files.exists(LOG) ? Files.readAllLines(LOG).size() : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TargetStub::handle);
        server.start();
        System.out.println("Target-system stand-in listening on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(ex.getRequestMethod())) {
            String all = Files.exists(LOG) ? String.join(",", Files.readAllLines(LOG)) : "";
            reply(ex, "/requests".equals(path) ? 200 : 404, "[" + all + "]");
            return;
        }
        long seq = ++count;
        JSONObject rec = new JSONObject();
        rec.put("seq", seq);
        rec.put("path", path);
        rec.put("body", body);
        Files.writeString(LOG, rec.toJSONString() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (body.contains("FAIL500")) {
            reply(ex, 500, "Target system failure (FAIL500 marker)");
            return;
        }
        Object req = JSONValue.parse(body);
        JSONObject res = new JSONObject();
        res.put("res_code", 100);
        res.put("res_msg", "Success");
        Object list;
        if (path.contains(REFUSE)) {
            refuse(res);
        } else if (req == null) {
            res.put("payload", new JSONObject()); // a plain-text upload (e.g. the merged activation/payment chunks): kept
        } else if ((list = find(req, "master_dtls")) != null) {
            JSONArray payload = new JSONArray();
            for (Object o : (List<?>) list) {
                Map<?, ?> m = (Map<?, ?>) o;
                JSONArray details = new JSONArray();
                for (Object d : (List<?>) m.get("details")) {
                    Map<?, ?> dm = (Map<?, ?>) d;
                    details.add(item(dm, "lacciDataIds", "ref_id", dm.get("id"), refused(dm)));
                }
                JSONObject p = item(m, "type", "type_id", m.get("typeCode"), String.valueOf(m.get("typeCode")).contains(REFUSE));
                p.put("lacciDataIds", m.get("lacciDataIds"));
                p.put("details", details);
                payload.add(p);
            }
            res.put("payload", payload);
        } else if ((list = find(req, "cell_dtls")) != null) {
            JSONArray ok = new JSONArray(), bad = new JSONArray(), payload = new JSONArray();
            for (Object o : (List<?>) list) {
                Map<?, ?> c = (Map<?, ?>) o;
                (refused(c) ? bad : ok).add(c.get("lac_id") + "~" + c.get("cell_id"));
            }
            if (!ok.isEmpty()) payload.add(obj("isValid", true, "cell_ids", ok));
            if (!bad.isEmpty()) payload.add(obj("isValid", false, "cell_ids", bad, "error_msg", "cell refused (REFUSE marker)"));
            res.put("payload", payload);
        } else if ((list = find(req, "serials")) != null) {
            JSONArray success = new JSONArray(), failure = new JSONArray();
            for (Object o : (List<?>) list) {
                Map<?, ?> s = (Map<?, ?>) o;
                JSONObject r = obj("prd_slno", s.get("prd_slno"), "prd_code", s.get("prd_code"));
                if (refused(s)) r.put("reason", "serial refused (REFUSE marker)");
                (refused(s) ? failure : success).add(r);
            }
            res.put("payload", obj("success", success, "failure", failure));
        } else if (body.contains(REFUSE)) {
            refuse(res);
        } else if (path.contains("attachment")) {
            JSONArray payload = new JSONArray();
            payload.add(obj("file_name", "attachment_" + seq, "file_type", "txt",
                    "file_data", Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8))));
            res.put("payload", payload);
        } else {
            long id = 100000 + seq;
            res.put("payload", obj("ord_master_id", id, "org_id", id, "user_id", id, "query", obj("_id", id)));
        }
        reply(ex, 200, res.toJSONString());
    }

    /** The value of the first key found anywhere in the request. */
    static Object find(Object node, String key) {
        if (node instanceof Map<?, ?> m) {
            if (m.containsKey(key)) return m.get(key);
            for (Object v : m.values()) { Object f = find(v, key); if (f != null) return f; }
        } else if (node instanceof List<?> l) {
            for (Object v : l) { Object f = find(v, key); if (f != null) return f; }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static void refuse(JSONObject res) {
        res.put("res_code", 101);
        res.put("res_msg", "Request refused by target system (REFUSE marker)");
    }

    static boolean refused(Map<?, ?> m) {
        return JSONValue.toJSONString(m).contains(REFUSE);
    }

    /** A Lacci master/detail answer: copies key, sets idKey = id, isValid, and error_msg when refused. */
    static JSONObject item(Map<?, ?> m, String key, String idKey, Object id, boolean refused) {
        JSONObject r = obj(key, m.get(key), idKey, id, "isValid", !refused);
        if (refused) r.put("error_msg", "refused (REFUSE marker)");
        return r;
    }

    @SuppressWarnings("unchecked")
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
