CREATE TABLE IF NOT EXISTS extensions (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    data BLOB,
    version BIGINT
);
