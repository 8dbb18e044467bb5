// Stand-in for the maker's crypto library: the outcome of a decryption.
package org.jalrenor.security.crypto.result;

public class DecryptionStringResult {

    private final String decryptedData;

    public DecryptionStringResult(String decryptedData) {
        this.decryptedData = decryptedData;
    }

    public String getDecryptedData() {
        return decryptedData;
    }
}
