/*
 * MongoDB stand-in (test/dev only, not part of the module): mongo-java-server's in-memory backend on 127.0.0.1.
 * Version 1.41.0: the last one that still speaks the legacy opcodes (OP_GET_MORE, OP_KILL_CURSORS, ...) that the
 * module's mongo-java-driver 2.x sends.
 * It also answers the old MONGODB-CR login commands (getnonce, authenticate) that the module's
 * MongoCredential.createMongoCRCredential clients send, accepting any user/password.
 * The old inline 'aggregate' form (no cursor) of the 2.x driver is answered with a 'result' list.
 * usage: java -cp ... com.evvatia.stubs.MongoStub [port]   (default 27017)
 */
package com.evvatia.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class MongoStub extends MemoryBackend {

    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        if ("getnonce".equalsIgnoreCase(command)) {
            return new Document("nonce", Long.toHexString(System.nanoTime())).append("ok", 1.0);
        }
        if ("authenticate".equalsIgnoreCase(command)) {
            return new Document("dbname", db).append("user", query.get("user")).append("ok", 1.0);
        }
        if ("aggregate".equalsIgnoreCase(command) && !query.containsKey("cursor")) {
            // the module's 2.x driver asks for the old inline reply: {result: [...], ok: 1}
            query.put("cursor", new Document());
            Document reply = super.handleCommand(channel, db, command, query);
            Document cursor = (Document) reply.get("cursor");
            return new Document("result", cursor.get("firstBatch")).append("ok", 1.0);
        }
        return super.handleCommand(channel, db, command, query);
    }

    @Override
    public CompletionStage<Document> handleCommandAsync(Channel channel, String db, String command, Document query) {
        // 1.41 routes every command here: the three special cases above go to handleCommand
        if ("getnonce".equalsIgnoreCase(command) || "authenticate".equalsIgnoreCase(command)
                || "aggregate".equalsIgnoreCase(command) && !query.containsKey("cursor")) {
            return CompletableFuture.completedFuture(handleCommand(channel, db, command, query));
        }
        return super.handleCommandAsync(channel, db, command, query);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MongoStub());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
