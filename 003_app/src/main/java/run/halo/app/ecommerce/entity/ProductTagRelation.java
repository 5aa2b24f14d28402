package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 商品与标签关联实体。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_tag_relations")
public class ProductTagRelation {

    /**
     * 关联主键。
     */
    @Id
    private Long id;

    /**
     * 商品 ID。
     */
    private Long productId;

    /**
     * 标签 ID。
     */
    private Long tagId;
}
