/*
 * Checks two sets of rules with no Spring context: how PhoneNumbers rewrites, stores, expands and
 * masks phone numbers, and how SmsConfigStore.validate rejects bad SMS settings. The settings test
 * starts from a valid JSON tree and merges in one change per case. It then expects a
 * ServerWebInputException whose message names the dotted path of the bad field.
 */
package run.halo.app.sms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.properties.SmsProperties;

/**
 * Phone number spellings and the SMS settings rules.
 */
class SmsRulesTests {

    @Test
    void phonesNormalizeToOneFormWithAliases() {
        // Spaces and dashes are dropped and a bare 11-digit mainland number gets +86, so "138
        // 1234-5678" becomes +8613812345678.
        assertThat(PhoneNumbers.normalize("138 1234-5678")).isEqualTo("+8613812345678");
        // A leading 0086 is read as the +86 country code, and parentheses and dots are dropped
        // like spaces.
        assertThat(PhoneNumbers.normalize("0086 (138) 1234.5678")).isEqualTo("+8613812345678");
        // With region gb the national leading 0 is replaced by +44, so "07400 123456" becomes
        // +447400123456.
        assertThat(PhoneNumbers.normalize("07400 123456", "gb")).isEqualTo("+447400123456");
        // Mainland numbers are stored as the bare 11 digits, while other countries keep the + form
        // in the next line.
        assertThat(PhoneNumbers.stored("+86 138 1234 5678")).isEqualTo("13812345678");
        assertThat(PhoneNumbers.stored("+44 7400 123456")).isEqualTo("+447400123456");
        // The three spellings a stored mainland number can match, in this order: +86, bare, and
        // 0086.
        assertThat(PhoneNumbers.aliases("13812345678"))
            .containsExactly("+8613812345678", "13812345678", "008613812345678");
        // The mask keeps the country code and the last four digits and stars the digits between.
        assertThat(PhoneNumbers.mask("+44 7400 123456")).isEqualTo("+44 **** 3456");
        // letters, a landline, too short
        for (var invalid : new String[] {"138abc45678", "+44 20 7946 0958", "12345"}) {
            // as(invalid) labels a failure with the input that passed.
            assertThat(PhoneNumbers.isPhone(invalid)).as(invalid).isFalse();
        }
    }

    /**
     * Each row holds a JSON fragment, then the dotted field path the error must name. The ucloud
     * row selects a provider that has no ucloud section, and the aliyun row gives a message of
     * "Hi" where SmsTests uses "Code {code}".
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "\"timeout\":0                                 | timeout",
        "\"codeLength\":9                              | codeLength",
        "\"international\":{\"allowedRegions\":[\"CN\"]} | international.allowedRegions",
        "\"international\":{\"provider\":null}         | international.provider",
        "\"international\":{\"provider\":\"local\"}    | international.provider",
        "\"international\":{\"tencent\":{\"secretKey\":\" \"}} | international.tencent.secretKey",
        "\"international\":{\"provider\":\"ucloud\"}   | international.ucloud",
        "\"international\":{\"provider\":\"aliyun\",\"aliyun\":{\"accessKeyId\":\"a\",\"accessKeySecret\":\"s\",\"message\":\"Hi\"}} | international.aliyun.message"})
    void invalidInternationalSettingsNameTheirField(String change, String field)
        throws Exception {
        var mapper = JsonUtils.DEFAULT_JSON_MAPPER;
        // A baseline with international sending on, US allowed and complete tencent credentials.
        var settings = mapper.readTree("""
            {"timeout":300,"codeLength":6,"international":{"enable":true,"allowedRegions":["US"],
            "provider":"tencent","tencent":{"secretId":"i","secretKey":"k","region":"r",
            "appId":"a","templateId":"t"}}}""");
        // The baseline must pass, so any failure below comes from the merged change alone.
        SmsConfigStore.validate(mapper.convertValue(settings, SmsProperties.class));
        // merged into the valid settings; an array is appended to
        mapper.readerForUpdating(settings).readValue("{" + change + "}");
        var invalid = mapper.convertValue(settings, SmsProperties.class);
        // For example, the blank secretKey row must fail with "Invalid SMS setting:
        // international.tencent.secretKey".
        assertThatThrownBy(() -> SmsConfigStore.validate(invalid))
            .isInstanceOf(ServerWebInputException.class)
            .hasMessageContaining("Invalid SMS setting: " + field);

        // a disabled international section is not checked
        invalid.getInternational().setEnable(false);
        SmsConfigStore.validate(invalid);
    }
}
