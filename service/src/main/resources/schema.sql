CREATE TABLE IF NOT EXISTS rule_shunt_setting (
    province_code VARCHAR(32) NOT NULL,
    category_id   VARCHAR(32) NOT NULL,
    source_mall   VARCHAR(64) NOT NULL,
    goods         VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS data_link_test (
    id   BIGINT PRIMARY KEY,
    name VARCHAR(64)
);
