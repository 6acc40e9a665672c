/*
 * Builds a sandbox sale request for a Getnet terminal and checks whether a terminal response
 * matches the expected sale. MODELS holds terminal choices as display labels.
 */
package tech.elsaria.pos;

import java.math.BigDecimal;

import org.json.JSONObject;

final class GetnetAdapter {
    static final boolean REAL_PAYMENTS_ENABLED = false;

    static final String[] MODELS = {
        "Sin terminal",
        "Getnet Smart / GSMART · App a App",
        "Getnet externa · Web Service / IoT",
        "Getnet externa · USB (pendiente en Android)",
        "Otro modelo Getnet · Por identificar"
    };

    static JSONObject sandboxRequest(long amountCents, String reference, String license) throws Exception {
        // Rejects non-positive amounts, references that are not 8 to 64 letters, digits or
        // hyphens, and null or blank licenses.
        if (amountCents <= 0 || reference == null || !reference.matches("[A-Za-z0-9-]{8,64}") || license == null || license.isBlank())
            throw new Exception("Configuración de pruebas incompleta.");
        return new JSONObject()
                .put("License", license)
                .put("TrxAmount", BigDecimal.valueOf(amountCents, 2).toPlainString())
                .put("TrxCurrency", "1")
                .put("TrxPaymentMode", "0")
                .put("TrxReference", reference)
                .put("TrxUrl", "https://integration.pos.io/payment/sale");
    }

    static boolean matches(JSONObject response, long amountCents, String reference, String expectedDeviceId) throws Exception {
        // All six checks must pass: an approved result, the same reference, the same amount in
        // cents via Money.cents, MXN currency, the expected device id, and a non-blank
        // authorization. Missing fields read as empty strings, and a missing amount reads as "0".
        return "APPROVED".equalsIgnoreCase(response.optString("TrxResult"))
                && reference.equals(response.optString("TrxReference"))
                && Money.cents(response.optString("TrxAmount", "0")) == amountCents
                && "MXN".equalsIgnoreCase(response.optString("TrxCurrency"))
                && expectedDeviceId.equals(response.optString("TrxDevice"))
                && !response.optString("TrxAuth").isBlank();
    }
}
