// Stand-in for the host platform's certificate-configuration helper.
package io.gravitee.am.certificate.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class ConfigurationCertUtils {

    public static Map<String, Object> configurationStringAsMap(String configuration) throws JsonProcessingException {
        return new ObjectMapper().readValue(configuration, new TypeReference<Map<String, Object>>() {});
    }
}
