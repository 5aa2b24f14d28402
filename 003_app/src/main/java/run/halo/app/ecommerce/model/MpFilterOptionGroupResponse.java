/*
 * A group of the mini program's product filter options: key is the query parameter name, type is
 * single or multiple, and each option has a label and a value.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 小程序商品筛选项分组：key 为查询参数名，type 为 single 或 multiple。
 */
@Data
@Builder
public class MpFilterOptionGroupResponse {

    private String key;

    private String label;

    private String type;

    private List<Option> options;

    @Data
    @Builder
    public static class Option {

        private String label;

        private String value;
    }
}
