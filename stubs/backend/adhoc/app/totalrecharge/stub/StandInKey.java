/*
 * Stand-in for the backend's private RSA key. This is the stand-in's private half of the key whose
 * public half ApiClient holds: the app encrypts the "para" body, the nonce and the device id with
 * the public half, and only this stand-in can read them.
 */
package adhoc.app.totalrecharge.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

final class StandInKey {

    /** PKCS#8, Base64. */
    static final String PRIVATE_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDI0ws/rBfYXvfgtcTslzRh7tcf"
            + "wRjiM4XNd8FyscNedqt9XLr3j+dG3cFRlg8XRcMnz5WZccepygEKzk9+TImrE0gvhYW5lb4DM/r9"
            + "09NBq3N4nNVR4h43EExRHeeNKEnFtNsw3LK7Ga31q0mAVGF9konJfcNl8vYww0a3WXDOBMuKSOZU"
            + "2Jafg/tgaPsS2B/ylSEZBXbn38GLtTNGXT3Azy/xhCOmQOvsd8FCKtOtFqFt4zD2XgOmE+s8NZt9"
            + "Sd/sLk4vzwmQBc1H3iIVt6pVlAoaoEOIOi+m4vONFGMPvy+6UQb1V/9hY9YXsUH+ttTWsa6OqzjP"
            + "XWHQSFXTksxhAgMBAAECggEAECnSSjPk8GyGWV7v5FXwKKCzTlI5mT0p3AVzO7K8hX4aI9sijjnW"
            + "FMFU5abk/IvIHwxpX0IF3q/MQS0lP0ZUP0FsSizePDdl5XaZ0TOrGWo9/ztqPO6s3WQxrEaypA0V"
            + "0PSTPr3Iod/5fSAl6I8CELwKXH4Di9FQCNEywB+SAXbDJIt/kQ7nnyvOAjRsdLV1k2RUVFhpLMDh"
            + "WkrOjgBkgKmaU2jYsjqXAmJ7hW384t49KxPmrg29+xhjc2YyXdr4ghvzvryZqrBeki0zarNa42+x"
            + "SnqIByMBqBTmADElGzC4JrXCQftnT8A7BymKMUBjDDKlHkUQ1ohjl6/p6mWTEQKBgQD7ZEB5aSVT"
            + "URK2HHplDGLdj+rC/RwO76iRGMQQwM1StrRHaQUkamM/8gFRuR1qbXAcE8vSx37r2KEIU00VkDNX"
            + "SjDvlv4w2LGx+bgd4eAQJCJo12BcU/uHciMo+YaJYBjBl15OV667k4ggiCSjqVrTpXe2gZ4dsRIz"
            + "bwd8kkd7iQKBgQDMgXyYnzzbkC8ir2Ab+3grbKGrYJxe+IperjemFHuL0Jmzno7i73X+VxzcOsGD"
            + "qFrFZna/SbOwyWosJPkVlOMSK/WJ2uOVw0cvKksp+moSJyBsSuoScF0MftURr2SVLXG7ICZTVwBU"
            + "xWY4p2NMsuD7pK1m2BScd2bNdKE+F37cGQKBgDZuWH9xQsGtdi20MNQcQHPUq3IYt7CMN6VjBWDT"
            + "PiHAqXwkwxZFasP3tE1rlXDrzTBnIOS8iUCroQJadwBKPrORvtLBkLwmzyLH/ROLSqZ0DHdC2vxi"
            + "ur1y+yXuETFBe1q/WY4A8jZvFTRmBfjhvGbDFw6PNhsbseMtESPp0ExxAoGATskT1ziBmZTSk+o8"
            + "fItEoHYZUozFsVDO/ergRXtenV6f2DMdmQ/nxTSKSc3Y/3+8eJAg71DViSYPYTJdQ5M4Z6fH0HQj"
            + "eW7h3anNiz6N3rB0LUQvKStgrY+vRkDr3wzC4/Rez3yVBBOIbgsOll3Tjx7CLvzP8/eMA1sLQ4CJ"
            + "vwECgYBkb+hvKfNmr7AS36hHr1WaGZ7HaCEeQi+iqaqTc+CPe6B4hm37uLqIZK1NQzmxdCV1uQ/k"
            + "67OayaHxEL9V+0k94UfrNIQN9L5N5hCFWCO8q+KbhF84NQ7wPgVbdoGSMShCG049/xG59sMaXlEe"
            + "VwGIXutWITgyXawu19NH1BiyHg==";

    private static PrivateKey key;

    private StandInKey() {
    }

    private static synchronized PrivateKey key() throws Exception {
        if (key == null) {
            key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        }
        return key;
    }

    /**
     * Reverses ApiClient's encryption: Base64 (line breaks allowed) of 256-byte RSA/ECB/PKCS1 blocks,
     * each holding up to 245 bytes of the UTF-8 text.
     */
    static String decrypt(String base64) throws Exception {
        byte[] all = Base64.getMimeDecoder().decode(base64);
        if (all.length % 256 != 0) {
            throw new IllegalArgumentException("cipher text is not a whole number of 256-byte blocks");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < all.length; i += 256) {
            out.write(cipher.doFinal(all, i, 256));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
