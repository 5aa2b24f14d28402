CREATE TABLE IF NOT EXISTS extension (
  id BIGINT PRIMARY KEY,
  display_name VARCHAR(255),
  element_id VARCHAR(255),
  email VARCHAR(255),
  number VARCHAR(255),
  password VARCHAR(255),
  request_voicemail_password BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS cdr_pbx (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  cdr_src VARCHAR(255),
  cdr_dst VARCHAR(255),
  cdr_date DATETIME,
  cdr_type INT,
  cdr_duration INT,
  cdr_transfer_extension VARCHAR(255)
);
