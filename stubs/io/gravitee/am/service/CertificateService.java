// Stand-in for the host platform's certificate service, which the host hands in.
package io.gravitee.am.service;

import io.gravitee.am.model.Certificate;
import io.reactivex.rxjava3.core.Maybe;

public interface CertificateService {

    // Empty when no certificate has this id.
    Maybe<Certificate> findById(String id);
}
