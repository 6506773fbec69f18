// Stand-in for the host platform's certificate model.
package io.gravitee.am.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Certificate {

    // JSON such as {"alias":"client","keypass":"secret"}
    private String configuration;

    // "file" holds the keystore's bytes
    private Map<String, Object> metadata;
}
