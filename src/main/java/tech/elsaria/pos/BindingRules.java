/*
 * Checks pairing values before use: the workspace, shop and profile formats, a UUID device id, and
 * a cookie whose name depends on the workspace. preservePending returns true for a fixed set of
 * HTTP statuses.
 */
package tech.elsaria.pos;

import java.util.UUID;

final class BindingRules {
    static void validate(String workspace, String shop, String profile, String device, String cookie) {
        // An empty workspace is allowed; otherwise it must be /empresas/ followed by 32 lowercase
        // hex characters.
        boolean validWorkspace = workspace.matches("(?:|/empresas/[a-f0-9]{32})");
        boolean validShop = shop.matches("[A-Za-z0-9_-]{1,100}");
        boolean validProfile = profile.matches("[a-z0-9_-]{1,40}");
        if (!validWorkspace || !validShop || !validProfile)
            throw new IllegalArgumentException("Vinculación inválida.");
        // Throws IllegalArgumentException when the device id is not a UUID.
        UUID.fromString(device);
        // A workspace /empresas/<32 hex> requires a cookie nxo_device_<same 32 hex>=<64 hex>; an
        // empty workspace requires nxo_pos_device=<64 hex>.
        String expectedCookie = workspace.isEmpty() ? "nxo_pos_device"
                : "nxo_device_" + workspace.substring(workspace.lastIndexOf('/') + 1);
        if (!cookie.matches(expectedCookie + "=[a-f0-9]{64}"))
            throw new IllegalArgumentException("Permiso de dispositivo inválido.");
    }

    static boolean preservePending(int status) {
        return status == 401 || status == 403 || status == 409
                || status == 423 || status == 428 || status == 429;
    }
}
