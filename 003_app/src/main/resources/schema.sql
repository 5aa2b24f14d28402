CREATE TABLE IF NOT EXISTS extensions (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    data BLOB,
    version BIGINT
);

-- Phone verification: sent codes kept under the hash of their token
CREATE TABLE IF NOT EXISTS phone_code_tokens (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    token_hash VARCHAR(128) NOT NULL UNIQUE,
    code VARCHAR(16),
    phone VARCHAR(64),
    username VARCHAR(255),
    expires_at TIMESTAMP WITH TIME ZONE
);
