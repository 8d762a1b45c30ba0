package com.evrivo.developmentkit;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Diffie-Hellman key agreement with the vCard server. Public keys travel X.509-encoded, so they
 * carry the group, and the server answers in the same group.
 */
final class DH {
    private KeyPair keyPair;

    byte[] generatePublicKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            return keyPair.getPublic().getEncoded();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * @return the shared secret, or null when the peer's key is not a key of this group
     */
    byte[] computeSharedKey(byte[] peerPublicKey) {
        try {
            PublicKey peer = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(peerPublicKey));
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(peer, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
