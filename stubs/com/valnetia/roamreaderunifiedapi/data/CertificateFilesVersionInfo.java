package com.valnetia.roamreaderunifiedapi.data;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the versions of the reader's certificate files.
public class CertificateFilesVersionInfo {
    private final java.util.Map<String, String> versions;

    private CertificateFilesVersionInfo(java.util.Map<String, String> versions) {
        this.versions = versions;
    }

    /** The version of a file by its name (flrc, fsrc, alrc, asrc, brc, erc, tarc, imsRootCa, ...). */
    public String get(String file) {
        return versions.get(file);
    }

    public static class Builder {
        private final java.util.Map<String, String> v = new java.util.LinkedHashMap<>();

        private Builder put(String k, String value) {
            v.put(k, value);
            return this;
        }

        public Builder flrcVersion(String s) { return put("flrc", s); }
        public Builder fsrcVersion(String s) { return put("fsrc", s); }
        public Builder alrcVersion(String s) { return put("alrc", s); }
        public Builder asrcVersion(String s) { return put("asrc", s); }
        public Builder brcVersion(String s) { return put("brc", s); }
        public Builder ercVersion(String s) { return put("erc", s); }
        public Builder tarcVersion(String s) { return put("tarc", s); }
        public Builder imsRootCa(String s) { return put("imsRootCa", s); }
        public Builder rkmsSigningCertificate(String s) { return put("rkmsSigningCertificate", s); }
        public Builder rkmsEncryptionCertificate(String s) { return put("rkmsEncryptionCertificate", s); }
        public Builder customerCertificate(String s) { return put("customerCertificate", s); }

        public CertificateFilesVersionInfo build() {
            return new CertificateFilesVersionInfo(v);
        }
    }
}
