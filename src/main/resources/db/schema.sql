-- Database schema of the integration module (PostgreSQL). Re-runnable as a whole (scripts/db.sh loads it).
-- Each part appends its own section `-- ==== <part> ====`.

-- ==== core ====
-- interface masters and transaction tables (entities com.evvatia.entities.integration.*, util/InterfaceServiceUtil);
-- *_b columns are large objects (oid)
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS public;
DROP SCHEMA IF EXISTS interface CASCADE;
CREATE SCHEMA interface;

CREATE TABLE interface.ms_status (
    status_id_n    bigint PRIMARY KEY,
    name_v         varchar(100),
    description_v  varchar(250)
);

CREATE TABLE interface.ms_module (
    module_id_n  bigint PRIMARY KEY,
    name_v       varchar(100)
);

CREATE TABLE interface.ms_interface (
    interface_id_n        bigint PRIMARY KEY,
    module_id_n           bigint,
    name_v                varchar(100),
    interface_type_n      bigint,
    trans_type_n          bigint,
    converter_v           varchar(500),
    publisher_v           varchar(500),
    response_processor_v  varchar(500),
    seq_n                 bigint
);

CREATE SEQUENCE interface.ms_interface_attr_seq;
CREATE TABLE interface.ms_interface_attr (
    attr_id_n       bigint PRIMARY KEY DEFAULT nextval('interface.ms_interface_attr_seq'),
    interface_id_n  bigint NOT NULL,
    name_v          varchar(100) NOT NULL,
    value_v         text
);

CREATE TABLE interface.ms_interface_notification (
    notification_id_n  bigint PRIMARY KEY,
    interface_id_n     bigint NOT NULL,
    scenario_v         varchar(100),
    subject_v          varchar(500),
    template_name_v    varchar(200),
    to_address_v       varchar(1000),
    to_cc_v            varchar(1000),
    to_bcc_v           varchar(1000),
    to_first_name_v    varchar(200),
    media_v            varchar(50),
    language_v         varchar(50),
    status_n           bigint
);

CREATE SEQUENCE interface.tr_interface_summary_seq;
CREATE TABLE interface.tr_interface_summary (
    trans_id_n             bigint PRIMARY KEY DEFAULT nextval('interface.tr_interface_summary_seq'),
    interface_id_n         bigint,
    orgnl_request_data_b   oid,
    request_data_b         oid,
    request_time_dt        timestamp,
    ack_data_b             oid,
    ack_time_dt            timestamp,
    due_time_dt            timestamp,
    orgnl_response_data_b  oid,
    response_data_b        oid,
    response_time_dt       timestamp,
    status_n               bigint,
    retry_count_n          bigint,
    ref_data1_v            varchar(1000),
    ref_data2_n            bigint,
    ref_data3_n            bigint,
    ref_data4_n            bigint,
    ref_data5_v            varchar(1000)
);
CREATE INDEX tr_interface_summary_ref3_idx ON interface.tr_interface_summary (ref_data3_n);
CREATE INDEX tr_interface_summary_ref1_idx ON interface.tr_interface_summary (ref_data1_v);

CREATE SEQUENCE interface.tr_interface_failure_seq;
CREATE TABLE interface.tr_interface_failure (
    trans_failure_id_n  bigint PRIMARY KEY DEFAULT nextval('interface.tr_interface_failure_seq'),
    trans_id_n          bigint,
    ack_data_b          oid,
    ack_time_dt         timestamp,
    response_data_b     oid,
    response_time_dt    timestamp,
    file_id_n           bigint,
    error_code_n        bigint,
    error_message_v     text
);

CREATE SEQUENCE interface.tr_interface_file_sum_seq;
CREATE TABLE interface.tr_interface_file_summary (
    file_id_n             bigint PRIMARY KEY DEFAULT nextval('interface.tr_interface_file_sum_seq'),
    file_name_v           varchar(500),
    interface_id_n        bigint,
    received_server_v     text,
    send_server_v         text,
    local_server_v        text,
    total_count_n         bigint,
    success_count_n       bigint,
    error_count_n         bigint,
    filter_count_n        bigint,
    uploaded_by_n         bigint,
    status_n              bigint,
    message_v             text,
    error_message_v       text,
    validated_on_dt       timestamp,
    processed_on_dt       timestamp,
    uploaded_on_dt        timestamp,
    last_updated_time_dt  timestamp,
    retry_count_n         bigint
);

CREATE SEQUENCE interface.tr_interface_file_sum_det_seq;
CREATE TABLE interface.tr_interface_file_summary_details (
    file_details_id_n     bigint PRIMARY KEY DEFAULT nextval('interface.tr_interface_file_sum_det_seq'),
    file_id_n             bigint,
    file_name_v           text,
    ctrl_file_name_v      varchar(500),
    file_type_v           varchar(20),
    total_count_n         bigint,
    success_count_n       bigint,
    error_count_n         bigint,
    last_updated_time_dt  timestamp
);

-- CSVtoJSONConverter reads the attributes as <INTERFACE_SCHEMA_NAME>.ms_interface_attr (setting: public)
CREATE OR REPLACE VIEW public.ms_interface_attr AS SELECT * FROM interface.ms_interface_attr;

-- status rows: the ids of IntegrationConstants
INSERT INTO interface.ms_status (status_id_n, name_v, description_v) VALUES
    (1, 'ACTIVE', 'Active'),
    (2, 'IN_QUEUE', 'In queue'),
    (3, 'PENDING_FOR_RES_UPDATE', 'Pending for res update'),
    (4, 'INTERMEDIATE', 'Intermediate'),
    (5, 'COMPLETED', 'Completed'),
    (1302, 'ERROR', 'Error'),
    (7, 'RES_AVAILABLE', 'Res available'),
    (1301, 'PROCESSED', 'Processed'),
    (11, 'FILE_RECEIVED', 'File received'),
    (12, 'FILE_INQUEUE', 'File inqueue'),
    (13, 'FILE_PROCESSED', 'File processed'),
    (14, 'FILE_COMPLETED', 'File completed'),
    (15, 'FILE_PARTIAL_REJECT', 'File partial reject'),
    (16, 'FILE_REJECTED', 'File rejected');

-- ==== kpi ====
-- LACCI cell data (interface.lacci_data, LacciDataMerger / NDBRejectionFilePreparation) and the
-- KPI aggregation schema `kpi` (ReprocessKPIAggregation, ReprocessKPILacciAggregation, InterfaceFileReader, KPIAggregator).
-- Staging/aggregate table names are configured per interface in FIELD_LOOKUP_CONF (table_name, daily_table, ...).
-- All lacci_data columns are text: the beans bind every value (file_id, status too) with setString.
CREATE TABLE interface.lacci_data (
    lacci_data_id bigserial PRIMARY KEY, date_active text, lac_id text, cell_id text, description text, bts_id text,
    bts_name text, bts_type text, site_id text, site_name text, site_type text, territory_id text, updated_date text,
    latitude text, longitude text, file_id text, status text, error_code text, error_message text,
    snoc_bts_id text, snoc_bts_type text, snoc_site_id text, snoc_site_type text
);
CREATE INDEX lacci_data_file_idx ON interface.lacci_data (file_id, status);

DROP SCHEMA IF EXISTS kpi CASCADE;
CREATE SCHEMA kpi;
-- event configuration (system_event_v = the interface id as text)
CREATE TABLE kpi.ms_event_type_master (event_type_n bigint PRIMARY KEY, system_event_v varchar(50) UNIQUE, system_type_v varchar(100), description_v varchar(200));
CREATE TABLE kpi.mp_event_format_mapping (event_type_n bigint, source_type_n bigint, source_key_v varchar(200), instance_type_n bigint,
    instance_key_v varchar(200), date_format_v varchar(50), date_key_v varchar(200));
CREATE TABLE kpi.mp_event_actor_mapping (event_type_n bigint, actor_key_v varchar(200), actor_type_n bigint, configuration_n bigint);
CREATE TABLE kpi.mp_event_metric_mapping (event_type_n bigint, metric_key_v varchar(200), metrics_type_n bigint, data_flag_n bigint,
    delimiter_v varchar(10), configuration_n bigint, selection_v varchar(20), metrics_id_n bigint[]);
CREATE TABLE kpi.mp_event_dimension_mapping (event_type_n bigint, dimension_v varchar(200), correction_v varchar(200), sequence_n bigint, configuration_n bigint);
CREATE TABLE kpi.mp_event_frequency_mapping (event_type_n bigint, frequency_n integer);  -- 1 daily, 2 monthly
-- the beans copy every column but the LAST into their cross-sell object: keep crtd_dt last
CREATE TABLE kpi.mp_event_crossell_mapping (event_type_n bigint, a_cellid_key_v varchar(200), b_cellid_key_v varchar(200),
    metrics_key_v varchar(200), crtd_dt timestamp DEFAULT now());
-- masters the not-exist queries fill
CREATE TABLE kpi.ms_actor_master (actor_id_n bigserial PRIMARY KEY, actor_id_v varchar(200), actor_type_n bigint, UNIQUE (actor_id_v, actor_type_n));
CREATE TABLE kpi.ms_metrics_master (metrics_id_n bigserial PRIMARY KEY, metrics_name_v varchar(200), description_v varchar(500),
    metrics_type_n bigint, ext_reference_id_v varchar(200), definition_v varchar(200), UNIQUE (metrics_name_v, metrics_type_n));
-- staging: id_n = day id yyyyMMdd; status_flag_n NULL new, 0 aggregated, -1 failed (message_v = '<fieldKey>%<text>')
CREATE TABLE kpi.tr_temp_upload_aggr (
    id_n bigint, actor_key_v varchar(200), actor_type_n bigint, actor_id_n bigint, event_type_n bigint, metrics_key_v varchar(200),
    metrics_type_n bigint, metrics_id_n bigint,
    dimension_1_n bigint, dimension_2_n bigint, dimension_3_n bigint, dimension_4_n bigint, dimension_5_n bigint, dimension_6_n bigint, dimension_7_n bigint, dimension_8_n bigint, dimension_9_n bigint, dimension_10_n bigint,
    no_of_events_n bigint, source_key_v varchar(200), source_type_n bigint, source_id_n bigint, data_flag_n bigint,
    instance_key_v varchar(200), instance_type_n bigint, instance_id_n bigint, system_type_v varchar(100), correction_v varchar(200),
    file_id_n bigint, data_string_v text, batch_number_n bigint, status_flag_n bigint,
    message_v text, acellid_v varchar(100), bcellid_v varchar(100)
);
CREATE INDEX tr_temp_upload_aggr_file_idx ON kpi.tr_temp_upload_aggr (file_id_n, status_flag_n);
CREATE TABLE kpi.tr_temp_upload_aggr_failure (
    id_n bigint, actor_key_v varchar(200), actor_type_n bigint, actor_id_n bigint, event_type_n bigint, metrics_key_v varchar(200),
    metrics_type_n bigint, metrics_id_n bigint,
    dimension_1_n bigint, dimension_2_n bigint, dimension_3_n bigint, dimension_4_n bigint, dimension_5_n bigint, dimension_6_n bigint, dimension_7_n bigint, dimension_8_n bigint, dimension_9_n bigint, dimension_10_n bigint,
    no_of_events_n bigint, source_key_v varchar(200), source_type_n bigint, source_id_n bigint, data_flag_n bigint,
    instance_key_v varchar(200), instance_type_n bigint, instance_id_n bigint, system_type_v varchar(100), correction_v varchar(200),
    file_id_n bigint, data_string_v text, batch_number_n bigint, status_flag_n bigint,
    error_code bigint, error_message text
);
CREATE INDEX tr_temp_upload_aggr_failure_file_idx ON kpi.tr_temp_upload_aggr_failure (file_id_n, status_flag_n, error_code);
-- aggregates (daily: day_id_n yyyyMMdd, monthly: month_id_n yyyyMM); unique key = the ON CONFLICT key of the org balance insert
CREATE TABLE kpi.tr_kpi_daily (
    day_id_n bigint, actor_type_n bigint, actor_id_n bigint, event_type_n bigint, metrics_type_n bigint, metrics_id_n bigint,
    dimension_1_n bigint, dimension_2_n bigint, dimension_3_n bigint, dimension_4_n bigint, dimension_5_n bigint, dimension_6_n bigint, dimension_7_n bigint, dimension_8_n bigint, dimension_9_n bigint, dimension_10_n bigint,
    no_of_events_n bigint, source_type_n bigint, source_id_n bigint, data_flag_n bigint, instance_type_n bigint, instance_id_n bigint,
    system_type_v varchar(100), last_updated_time_dt timestamp DEFAULT now(),
    UNIQUE (day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n)
);
CREATE TABLE kpi.tr_kpi_monthly (
    month_id_n bigint, actor_type_n bigint, actor_id_n bigint, event_type_n bigint, metrics_type_n bigint, metrics_id_n bigint,
    dimension_1_n bigint, dimension_2_n bigint, dimension_3_n bigint, dimension_4_n bigint, dimension_5_n bigint, dimension_6_n bigint, dimension_7_n bigint, dimension_8_n bigint, dimension_9_n bigint, dimension_10_n bigint,
    no_of_events_n bigint, source_type_n bigint, source_id_n bigint, data_flag_n bigint, instance_type_n bigint, instance_id_n bigint,
    system_type_v varchar(100), last_updated_time_dt timestamp DEFAULT now(),
    UNIQUE (month_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n)
);
CREATE TABLE kpi.tr_kpi_cs_daily (
    day_id_n bigint, actor_type_n bigint, actor_id_n bigint, event_type_n bigint, metrics_type_n bigint, metrics_id_n bigint,
    dimension_1_n bigint, dimension_2_n bigint, dimension_3_n bigint, dimension_4_n bigint, dimension_5_n bigint, dimension_6_n bigint, dimension_7_n bigint, dimension_8_n bigint, dimension_9_n bigint, dimension_10_n bigint,
    no_of_events_n bigint, source_type_n bigint, source_id_n bigint, data_flag_n bigint, instance_type_n bigint, instance_id_n bigint,
    system_type_v varchar(100), last_updated_time_dt timestamp DEFAULT now(),
    UNIQUE (day_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n)
);
CREATE TABLE kpi.tr_kpi_cs_monthly (
    month_id_n bigint, actor_type_n bigint, actor_id_n bigint, event_type_n bigint, metrics_type_n bigint, metrics_id_n bigint,
    dimension_1_n bigint, dimension_2_n bigint, dimension_3_n bigint, dimension_4_n bigint, dimension_5_n bigint, dimension_6_n bigint, dimension_7_n bigint, dimension_8_n bigint, dimension_9_n bigint, dimension_10_n bigint,
    no_of_events_n bigint, source_type_n bigint, source_id_n bigint, data_flag_n bigint, instance_type_n bigint, instance_id_n bigint,
    system_type_v varchar(100), last_updated_time_dt timestamp DEFAULT now(),
    UNIQUE (month_id_n, actor_type_n, actor_id_n, event_type_n, metrics_type_n, metrics_id_n, source_type_n, source_id_n, data_flag_n, instance_type_n, instance_id_n)
);

-- ==== camel ====
-- processor.GenericDailyDump. One row per (interface, day) whose dump is due:
-- status_n 1 = available (the bean dumps it), 0 = closed; created_date_dt = the day the data belongs to.
CREATE SEQUENCE IF NOT EXISTS interface.tr_daily_dump_summary_seq;
CREATE TABLE IF NOT EXISTS interface.tr_daily_dump_summary (
    dump_id_n             bigint PRIMARY KEY DEFAULT nextval('interface.tr_daily_dump_summary_seq'),
    interface_id_n        bigint,
    created_date_dt       date,
    status_n              bigint,
    last_updated_time_dt  timestamp
);

-- ==== lookups ====
-- master-data tables converter.LookupMapping reads by native SQL in INTERFACE_SCHEMA_NAME (setting: public)
-- (tr_entity_mapping.entity_id_n is numeric: getLookupEntityId reads it as BigDecimal)
DROP TABLE IF EXISTS public.tr_entity_mapping, public.ms_lookup, public.master_view, public.ms_party_role_char_value,
    public.ms_item, public.ms_item_category, public.ms_item_price, public.ms_item_stock_level, public.item_version_dtls,
    public.ms_party, public.ms_party_role, public.ms_party_role_mapping, public.ms_party_role_relation,
    public.ms_party_role_rel_dtls, public.mp_party_role_account_rel, public.ms_party_role_account, public.ms_account,
    public.ms_stock_supplier_relation, public.ms_user, public.tr_sales_operation, public.tr_sales_operation_rel CASCADE;
CREATE TABLE public.tr_entity_mapping (entity_type_n bigint, entity_id_n numeric, application_id_n bigint, id_1_v varchar(200));
CREATE TABLE public.ms_lookup (lookup_type_n bigint, name_v varchar(200), short_name_v varchar(200));
CREATE TABLE public.master_view (entity_type_n bigint, entity_id_v varchar(200), value_v varchar(500));
CREATE TABLE public.ms_party_role_char_value (party_id_n bigint, spec_id_n bigint, char_id_n bigint, char_value_v varchar(500));
CREATE TABLE public.ms_item (item_id_n bigint PRIMARY KEY, short_name_v varchar(200), version_type_n bigint, item_category_n bigint);
CREATE TABLE public.ms_item_category (item_category_n bigint PRIMARY KEY, serialized_n bigint);
CREATE TABLE public.ms_item_price (item_id_n bigint, location_id_n bigint, from_role_type_n bigint, to_role_type_n bigint,
    item_price_n numeric, sale_price_n numeric);
CREATE TABLE public.ms_item_stock_level (item_id_n bigint, location_id_n bigint, role_type_n bigint, item_reorder_n bigint);
CREATE TABLE public.item_version_dtls (baseitemid bigint, revisionitemid bigint, startdate timestamp, enddate timestamp);
CREATE TABLE public.ms_party (party_id_n bigint PRIMARY KEY, first_name_v varchar(200));
CREATE TABLE public.ms_party_role (party_id_n bigint, role_type_n bigint, ext_party_role_id_v varchar(200),
    user_id_v varchar(200), location2_n bigint);
CREATE TABLE public.ms_party_role_mapping (id_1_v varchar(200), party_id_n bigint, role_type_n bigint, application_id_n bigint);
CREATE TABLE public.ms_party_role_relation (relation_id_n bigint, party_id_n bigint, role_type_n bigint, relation_type_n bigint);
CREATE TABLE public.ms_party_role_rel_dtls (relation_id_n bigint, related_party_id_n bigint, related_role_type_n bigint);
CREATE TABLE public.mp_party_role_account_rel (party_id_n bigint, stock_account_id_n bigint, finance_account_id_n bigint,
    start_date_dt timestamp, end_date_dt timestamp);
CREATE TABLE public.ms_party_role_account (party_id_n bigint, account_id_n bigint, start_date_dt timestamp, end_date_dt timestamp);
CREATE TABLE public.ms_account (account_id_n bigint PRIMARY KEY, account_type_n bigint);
CREATE TABLE public.ms_stock_supplier_relation (party_id_n bigint, role_type_n bigint, item_category_n bigint, supplier_account_n bigint);
CREATE TABLE public.ms_user (user_id_n bigint PRIMARY KEY, login_id_v varchar(200));
CREATE TABLE public.tr_sales_operation (so_order_item_id_n bigint PRIMARY KEY, order_type_n bigint, external_ref_no_1_v varchar(200),
    party_id_n bigint, created_by_n bigint);
CREATE TABLE public.tr_sales_operation_rel (so_order_item_id_n bigint, related_so_order_item_id_n bigint);

-- ==== foss ====
-- Staging tables of the starter-pack dumps (SPStockDumpMerger, SPAllocDumpMerger, their re-process beans) and the
-- tables FOSSRejectionFilePreparation reads for the voucher, stock-entry, serial-expiry and product interfaces.
-- sp_* : every column text (the beans bind file_id, status, codes with setString); the others numeric file id/status (setLong).
CREATE TABLE IF NOT EXISTS interface.sp_stock_dump (stock_dump_id bigserial PRIMARY KEY, iccid varchar, msisdn varchar,
  imsi varchar, do_id varchar, so_id varchar, destination_dealer_id varchar, branch_code varchar, brand varchar,
  product_expired_date varchar, stock_transfer_date varchar, program_code varchar, program_name varchar,
  source_dealer_id varchar, file_id varchar, status varchar, error_code varchar, error_message varchar);
CREATE INDEX IF NOT EXISTS sp_stock_dump_file_idx ON interface.sp_stock_dump (file_id, status);
CREATE TABLE IF NOT EXISTS interface.sp_alloc_dump (alloc_dump_id bigserial PRIMARY KEY, iccid varchar, msisdn varchar,
  imsi varchar, do_id varchar, so_id varchar, dealer_id varchar, branch_code varchar, brand varchar,
  product_expired_date varchar, so_creation_date varchar, alloc_id varchar, program_code varchar, program_name varchar,
  type varchar, alloc_date varchar, payment_date varchar, file_id varchar, status varchar, error_code varchar,
  error_message varchar);
CREATE INDEX IF NOT EXISTS sp_alloc_dump_file_idx ON interface.sp_alloc_dump (file_id, status);
CREATE TABLE IF NOT EXISTS interface.stock_dump_voucher (stock_dump_id bigserial PRIMARY KEY, serial_number varchar,
  do_id varchar, so_id varchar, dealer_id varchar, artwork_code varchar, branch_code varchar, brand varchar,
  product_expired_date varchar, nominal_value varchar, stock_transfer_date varchar, program_code varchar,
  program_name varchar, source_dealer_id varchar, file_id_n bigint, status bigint, error_code varchar, error_message varchar);
CREATE TABLE IF NOT EXISTS interface.alloc_dump_voucher (alloc_dump_id bigserial PRIMARY KEY, serial_number varchar,
  do_id varchar, so_id varchar, dealer_id varchar, artwork_code varchar, branch_code varchar, brand varchar,
  product_expired_date varchar, nominal_value varchar, so_creation_date varchar, alloc_no varchar, program_code varchar,
  program_name varchar, resource_type varchar, alloc_date varchar, payment_date varchar, file_id_n bigint, status bigint,
  error_code varchar, error_message varchar);
CREATE TABLE IF NOT EXISTS interface.serial_expiry (serial_expiry_id bigserial PRIMARY KEY, sl_no varchar,
  old_prd_code varchar, new_prd_code varchar, expiry_dt varchar, file_id bigint, status bigint, error_code varchar,
  error_message varchar);
CREATE TABLE IF NOT EXISTS interface.product_details (product_details_id bigserial PRIMARY KEY, productId varchar,
  productname varchar, category varchar, subcategory varchar, startdt varchar, enddt varchar, salesprice varchar,
  mrpprice varchar, isserialized varchar, seriltype varchar, seriallength varchar, materialCode varchar,
  minOrderQty varchar, minPackageQty varchar, file_id_n bigint, status bigint, error_code varchar, error_message varchar);
CREATE TABLE IF NOT EXISTS interface.stock_entry_upload (stock_id_n bigserial PRIMARY KEY, from_node varchar,
  to_node varchar, bill_no varchar, bill_date varchar, product_id varchar, quantity varchar, start_serial varchar,
  end_serial varchar, expiry_date varchar, iccid_adnl_sn_1 varchar, msisdn_adnl_sn_2 varchar, imsi_adnl_sn_3 varchar,
  adnl_sn_4 varchar, file_id_n bigint, status_n bigint, error_code_v varchar, error_message_v varchar);

-- ==== dwh ====
-- the PostgreSQL side of the DWH feeds. DWHRejectionFilePreparation writes the rejection file from
-- the query of attribute REJECTION_FILE_QUERY (columns data_string_v, error_code, error_message; `?` = the file id) and
-- then clears the voucher-redemption rows of the file and the activation / deactivation rows of status 5 (COMPLETED).
-- file_id and status are text: the bean binds both with setString in its deletes.
CREATE TABLE IF NOT EXISTS interface.dwh_activation_feed (feed_id bigserial PRIMARY KEY, msisdn text, prc_dt text, lac_id text,
  cel_id text, data_string_v text, file_id text, status text, error_code bigint, error_message text);
CREATE TABLE IF NOT EXISTS interface.dwh_deactivation_feed (feed_id bigserial PRIMARY KEY, msisdn text, prc_dt text,
  data_string_v text, file_id text, status text, error_code bigint, error_message text);
CREATE TABLE IF NOT EXISTS interface.voucher_redemption_feed (feed_id bigserial PRIMARY KEY, msisdn text, srl_no text,
  redeem_amt text, prc_dt text, data_string_v text, file_id text, status text, error_code bigint, error_message text);

-- ==== notify ====
-- E-mail addresses that bounced: notification.EmailNotification skips them (<INTERFACE_SCHEMA_NAME>.ms_bounced_email).
CREATE TABLE IF NOT EXISTS public.ms_bounced_email (bounce_mail_id_v varchar(320) PRIMARY KEY);
