CREATE TABLE IF NOT EXISTS extensions (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    data BLOB,
    version BIGINT
);

-- Shop catalogue: categories, products, variants, images, descriptions, tags, spec templates
CREATE TABLE IF NOT EXISTS product_categories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    slug VARCHAR(255) UNIQUE,
    image VARCHAR(1024),
    description VARCHAR(1024),
    parent_id BIGINT REFERENCES product_categories (id),
    sort_order INT,
    created_at TIMESTAMP,
    updated_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS products (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    handle VARCHAR(100) UNIQUE,
    description VARCHAR(2000),
    cover_image_url VARCHAR(512),
    product_type VARCHAR(32) NOT NULL,
    spec_definition VARCHAR,
    category_id BIGINT REFERENCES product_categories (id),
    related_product_ids BIGINT ARRAY,
    status VARCHAR(32) NOT NULL,
    external_link_url VARCHAR(1024),
    external_link_button_text VARCHAR(255),
    min_price DECIMAL(19, 2),
    max_price DECIMAL(19, 2),
    min_original_price DECIMAL(19, 2),
    max_original_price DECIMAL(19, 2),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS product_descriptions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL UNIQUE REFERENCES products (id),
    content VARCHAR
);

CREATE TABLE IF NOT EXISTS product_images (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL REFERENCES products (id),
    image_url VARCHAR(512) NOT NULL,
    sort_order INT NOT NULL
);

CREATE TABLE IF NOT EXISTS product_variants (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL REFERENCES products (id),
    spec_values VARCHAR,
    price DECIMAL(19, 2),
    original_price DECIMAL(19, 2),
    pricing_type VARCHAR(32) NOT NULL,
    track_inventory BOOLEAN NOT NULL,
    stock INT NOT NULL,
    max_per_order INT,
    max_per_user INT,
    sku_code VARCHAR(100),
    barcode VARCHAR(100),
    is_shipping_required BOOLEAN,
    weight_g INT,
    length_mm INT,
    width_mm INT,
    height_mm INT,
    image_url VARCHAR(512),
    status VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS product_tags (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(50) NOT NULL,
    slug VARCHAR(50) NOT NULL UNIQUE,
    created_at TIMESTAMP,
    updated_at TIMESTAMP
);

CREATE TABLE IF NOT EXISTS product_tag_relations (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL REFERENCES products (id),
    tag_id BIGINT NOT NULL REFERENCES product_tags (id),
    UNIQUE (product_id, tag_id)
);

CREATE TABLE IF NOT EXISTS product_spec_templates (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    spec_values VARCHAR
);

CREATE TABLE IF NOT EXISTS digital_resources (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(2048),
    resource_type VARCHAR(32) NOT NULL,
    resource_url VARCHAR(2048),
    auth_token VARCHAR(1024),
    attachment_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS customer_digital_resources (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    public_id VARCHAR(64) NOT NULL UNIQUE,
    customer_id BIGINT NOT NULL,
    order_item_id BIGINT,
    digital_resource_id BIGINT NOT NULL REFERENCES digital_resources (id)
);

-- Coupons and the coupons customers claimed
CREATE TABLE IF NOT EXISTS coupons (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(2048),
    discount_type VARCHAR(32) NOT NULL,
    discount_value DECIMAL(19, 2) NOT NULL,
    min_order_amount DECIMAL(19, 2),
    total_quantity INT,
    claimed_quantity INT DEFAULT 0 NOT NULL,
    per_customer_limit INT DEFAULT 1 NOT NULL,
    starts_at TIMESTAMP WITH TIME ZONE,
    ends_at TIMESTAMP WITH TIME ZONE,
    status VARCHAR(32) NOT NULL,
    created_at TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS customer_coupons (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    coupon_id BIGINT NOT NULL REFERENCES coupons (id),
    customer_id BIGINT NOT NULL,
    status VARCHAR(32) NOT NULL,
    claimed_at TIMESTAMP WITH TIME ZONE NOT NULL,
    used_at TIMESTAMP WITH TIME ZONE
);
CREATE INDEX IF NOT EXISTS idx_customer_coupons_customer ON customer_coupons (customer_id, coupon_id);
