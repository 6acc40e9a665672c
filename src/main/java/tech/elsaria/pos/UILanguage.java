/*
 * Translates the point-of-sale screen's Spanish interface strings into English when a shared
 * static flag is on, and passes them through unchanged when it is off. A static initializer fills
 * one Spanish-to-English map when the class loads, and text() is the single lookup point that
 * reads both the flag and that map. text() first tries an exact match, then handles a few
 * structured prefixes by recursing on the remainder, then rewrites connection-status lines, and
 * finally runs a fragment pass for texts that are built from a label plus variable data. Both the
 * flag and the map are package-visible and mutable, so other classes in the package can switch the
 * language or add entries.
 */
package tech.elsaria.pos;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for static members only: the language flag, the translation table and the text() lookup;
 * nothing here creates instances.
 */
final class UILanguage {
    /**
     * Spanish is the default because this starts false. text() reads the flag on every call, so
     * changing it affects only strings produced afterwards; text already returned keeps the
     * language it was produced in.
     */
    static boolean english = false;

    /**
     * Keys are the exact Spanish strings, with their accents, punctuation, newlines and the
     * single-character ellipsis. Lookup is plain HashMap equality, so it is case- and
     * whitespace-sensitive. Some keys map to identical text, such as "Subtotal" or "Español", so
     * that an exact hit returns the same word instead of falling into the fragment rules.
     */
    static final Map<String, String> words = new HashMap<>();
    static {
        // Entries are plain puts, so when a key appears twice the later put wins; for example
        // "Autorizar con PIN" ends up as "Approve with PIN" from a later line. The first key here
        // contains a newline and only matches that two-line text exactly.
        words.put("Tu caja,\nen orden.", "Your checkout,\nin order."); words.put("Bienvenido a tu caja", "Welcome to your checkout"); words.put("Entrar a la demo", "Open the demo"); words.put("Entrar a caja", "Enter checkout"); words.put("Cerrar sesión", "Sign out"); words.put("Cerrar demo", "Close demo"); words.put("Volver", "Back"); words.put("Entendido", "OK"); words.put("Limpiar", "Clear"); words.put("Borrar", "Delete"); words.put("Listo", "Done");
        words.put("Español", "Español"); words.put("Idioma", "Language"); words.put("Catálogo", "Catalog"); words.put("Venta", "Sale"); words.put("Tickets", "Receipts"); words.put("Caja", "Cash drawer"); words.put("Más", "More");
        words.put("Venta actual", "Current sale"); words.put("Buscar cliente", "Find customer"); words.put("Cambiar cliente", "Change customer"); words.put("Cliente seleccionado", "Selected customer"); words.put("Cliente", "Customer"); words.put("Público general", "Standard Customer"); words.put("Nombre del cliente (opcional)", "Customer name (optional)"); words.put("Nombre, teléfono o correo", "Name, phone or email"); words.put("Buscar nombre, teléfono o correo", "Search name, phone or email");
        words.put("No se encontraron clientes", "No customers found"); words.put("Buscar o escanear código", "Search or scan a barcode"); words.put("Todos", "All"); words.put("Guardados", "Saved orders"); words.put("Pedidos guardados", "Saved orders"); words.put("No hay pedidos guardados en esta caja.", "There are no saved orders at this checkout."); words.put("Guardar pedido", "Save order");
        // Full sentences are stored whole; a sentence matches only if the caller passes exactly
        // the same characters, including the final period.
        words.put("Esperando autorización", "Waiting for approval"); words.put("El POS está esperando autorización. Puedes seguir atendiendo y guardar este pedido sin perderlo.", "The POS is waiting for approval. You can keep serving customers and save this order without losing it."); words.put("Solicitud remota enviada; se revisa automáticamente.", "Remote request sent; approval is checked automatically."); words.put("Acerca al checador la huella de un gerente autorizado.", "Have an authorized manager scan their fingerprint at the attendance device."); words.put("El gerente puede ingresar aquí su PIN de 4 dígitos.", "The manager can enter their 4-digit PIN here.");
        words.put("El cobro tiene un resultado pendiente. Confírmalo antes de guardar para evitar duplicar una venta.", "The payment result is still pending. Confirm it before saving to avoid duplicating a sale.");
        words.put("Esperando la huella del gerente… Puedes guardar el pedido mientras tanto.", "Waiting for the manager’s fingerprint… You can save the order meanwhile."); words.put("Guardar pedido y cancelar espera", "Save order and cancel wait"); words.put("Guardar", "Save");
        words.put("Cobrar venta", "Take payment"); words.put("Cobrar", "Take payment"); words.put("Revisar cobro", "Review payment"); words.put("Consultar cobro pendiente", "Check pending payment"); words.put("Vaciar venta", "Clear sale");
        words.put("Tu venta está vacía", "Your sale is empty"); words.put("Agrega productos del catálogo.", "Add products from the catalog."); words.put("Subtotal", "Subtotal"); words.put("Total", "Total"); words.put("Descuento", "Discount"); words.put("Cantidad", "Quantity"); words.put("Precio variable", "Variable price"); words.put("Captura precio al agregar", "Enter price when adding");
        words.put("Precio del artículo", "Item price"); words.put("Precio por pieza (MXN)", "Price per item (MXN)"); words.put("Cambiar precio", "Change price"); words.put("Precio por pieza:", "Price per item:");
        words.put("Comentario del artículo", "Item note"); words.put("Agregar comentario", "Add a note"); words.put("Editar comentario", "Edit note");
        words.put("Agregar una pieza", "Add one item"); words.put("Restar una pieza", "Remove one item"); words.put("Eliminar", "Remove"); words.put("Eliminar pedido", "Delete order");
        words.put("Continuar venta", "Continue sale"); words.put("Forma de pago", "Payment method"); words.put("Efectivo", "Cash"); words.put("Tarjeta", "Card"); words.put("Transferencia", "Bank transfer"); words.put("Crédito", "Credit"); words.put("Débito", "Debit"); words.put("Otro", "Other"); words.put("Tipo de tarjeta", "Card type"); words.put("Importe recibido", "Amount received"); words.put("Recibido", "Received"); words.put("Cambio", "Change"); words.put("Cambio a entregar", "Change due");
        words.put("Cobrar exacto", "Exact amount"); words.put("Confirmar cobro", "Confirm payment"); words.put("Confirmar venta", "Confirm sale"); words.put("Confirmar venta de prueba", "Confirm demo sale"); words.put("Venta finalizada", "Sale complete"); words.put("Cobro completado", "Payment complete"); words.put("Nueva venta", "New sale"); words.put("Enviar ticket por correo", "Email receipt"); words.put("Enviar por correo", "Send by email"); words.put("Correo del cliente", "Customer email"); words.put("Imprimir ticket", "Print receipt"); words.put("Imprimir", "Print"); words.put("Compartir", "Share"); words.put("Datos del comprobante", "Receipt details"); words.put("Gracias por tu compra", "Thank you for your purchase");
        words.put("Movimientos de caja", "Cash movements"); words.put("Entradas y salidas", "Cash in and out"); words.put("Entradas y salidas registradas", "Recorded cash movements"); words.put("Entrada o salida de efectivo", "Add or remove cash"); words.put("Entrada", "Cash in"); words.put("Salida", "Cash out"); words.put("Entradas", "Cash in"); words.put("Salidas", "Cash out"); words.put("Entrada de efectivo", "Cash in"); words.put("Salida de efectivo", "Cash out"); words.put("Nuevo movimiento", "New cash movement"); words.put("Movimiento de efectivo", "Cash movement"); words.put("Importe", "Amount"); words.put("Motivo", "Reason"); words.put("Tipo", "Type");
        words.put("Abrir turno", "Open shift"); words.put("Abrir caja", "Open checkout"); words.put("Cerrar turno", "Close shift"); words.put("Fondo inicial", "Opening float"); words.put("Efectivo contado", "Counted cash"); words.put("Abre el turno para comenzar", "Open a shift to get started"); words.put("El turno está cerrado.", "The shift is closed."); words.put("No hay movimientos registrados en este turno.", "No cash movements in this shift."); words.put("El cierre del cajero es ciego: no muestra ventas, efectivo esperado ni fondo inicial.", "Cashiers count cash without seeing sales, expected cash or the opening float."); words.put("No tienes permiso para los movimientos de caja de esta tienda.", "You do not have permission for cash movements at this store.");
        words.put("Opciones del POS", "POS options"); words.put("Esta caja", "This checkout"); words.put("Actualizar datos", "Refresh data"); words.put("Activar modo día", "Switch to light mode"); words.put("Activar modo noche", "Switch to dark mode"); words.put("Bloquear POS", "Lock checkout"); words.put("Impresora de esta caja", "Checkout printer"); words.put("Impresora y terminal", "Printer and terminal"); words.put("Impresora", "Printer"); words.put("Imprimir prueba", "Print test"); words.put("Seleccionar", "Select"); words.put("Seleccionar y guardar impresora", "Select and save printer"); words.put("Guardar impresora", "Save printer"); words.put("Guardar preferencias", "Save preferences"); words.put("Integración", "Integration"); words.put("Santander / Getnet", "Santander / Getnet"); words.put("iOS · Impresión del sistema", "iOS · System printing"); words.put("Lector de códigos", "Barcode scanner"); words.put("Calibrar lector", "Calibrate scanner"); words.put("Reiniciar prueba", "Restart test"); words.put("Volver al modo normal", "Return to normal mode"); words.put("Guardar calibración", "Save calibration");
        words.put("Modo normal", "Normal mode"); words.put("Normal", "Normal"); words.put("Calibrado", "Calibrated"); words.put("Operaciones pendientes", "Pending operations"); words.put("Operaciones pendientes de sincronizar", "Operations waiting to sync"); words.put("Conectado", "Connected"); words.put("Sin conexión", "Offline"); words.put("Copia local", "Local copy"); words.put("Sin conexión · copia local conservada", "Offline · local copy saved"); words.put("Sin conexión · Copia local", "Offline · local copy"); words.put("Sin conexión · copia local", "Offline · local copy");
        // Both the single ellipsis character and three ASCII dots are listed because exact lookup
        // treats them as different keys; both give the same English.
        words.put("● Caja abierta", "● Checkout open"); words.put("○ Turno cerrado", "○ Shift closed"); words.put("Espera…", "Please wait…"); words.put("Espera...", "Please wait…");
        // The pairing-code hint is stored with its sample code as one exact key; no fragment rule
        // covers this prefix, so only this whole string is translated.
        words.put("Nombre de este equipo", "Device name"); words.put("Código de vinculación", "Pairing code"); words.put("Código de vinculación · ABCD-2345", "Pairing code · ABCD-2345"); words.put("Vincular mi POS", "Pair my POS"); words.put("Explorar demo local", "Explore the local demo");
        words.put("NXO-RLA para Android", "NXO-RLA for Android"); words.put("NXO-RLA para iPhone y iPad", "NXO-RLA for iPhone and iPad"); words.put("La demo local conserva datos de ejemplo separados de tu empresa.", "The local demo keeps sample data separate from your business."); words.put("Vincula esta caja desde Administración → Dispositivos POS. Después entra con tu PIN; no necesitas guardar la contraseña administrativa aquí.", "Pair this checkout from Administration → POS devices. Then use your PIN; you do not need to save the administrator password here."); words.put("Vincula esta caja desde Administración → Dispositivos POS. Después entra con tu PIN personal; no necesitas guardar la contraseña administrativa aquí.", "Pair this checkout from Administration → POS devices. Then use your personal PIN; you do not need to save the administrator password here.");
        // The PIN-length message here is replaced by a later put of the same key, so the English
        // actually returned is "The PIN must have exactly 4 digits."
        words.put("Usa tu PIN de administrador, gerente o cajero.", "Use your administrator, manager or cashier PIN."); words.put("¿Cerrar la sesión de esta cuenta?", "Sign out of this account?"); words.put("Para volver a entrar tendrás que vincular el POS desde administración. Los pedidos y ventas del negocio se conservan.", "To sign in again, pair the POS from administration. Business orders and sales are kept."); words.put("¿Vaciar la venta actual?", "Clear the current sale?"); words.put("¿Vaciar esta venta sin cobrar?", "Clear this sale without taking payment?"); words.put("PIN incorrecto.", "Incorrect PIN."); words.put("El PIN debe tener exactamente 4 dígitos.", "The PIN must contain exactly 4 digits.");
        // Messages that contain numbers, such as 100000, are matched whole by the exact lookup.
        // They never reach the digit rule in text(), which in any case only looks at texts
        // starting with a digit.
        words.put("Cantidad válida: 1 a 100000, dentro de las existencias.", "Enter 1 to 100000 items, within available stock."); words.put("Revisa la cantidad y las existencias.", "Check the quantity and available stock."); words.put("Revisa la cantidad y las existencias disponibles.", "Check the quantity and available stock."); words.put("Existencia insuficiente.", "Insufficient stock."); words.put("Existencia insuficiente en la demo.", "Insufficient stock."); words.put("La cantidad máxima es 100000 piezas.", "The maximum quantity is 100000 items."); words.put("Resuelve primero el cobro pendiente.", "Resolve the pending payment first.");
        words.put("Resuelve el cobro pendiente antes de cambiar la venta.", "Resolve the pending payment before editing this sale."); words.put("Resuelve el cobro pendiente antes de cerrar el turno.", "Resolve the pending payment before closing the shift."); words.put("No tienes permiso para operar esta caja.", "You do not have permission to operate this checkout."); words.put("Operación guardada en el equipo. Se sincronizará automáticamente.", "Operation saved on this device. It will sync automatically."); words.put("Venta guardada en este equipo. Pendiente de sincronizar.", "Sale saved on this device. Waiting to sync."); words.put("Venta confirmada.", "Sale confirmed."); words.put("Código no encontrado.", "Barcode not found."); words.put("Código no encontrado", "Barcode not found");
        words.put("Sin conexión: PIN, apertura, ventas, movimientos y cierre se guardan en este equipo. Se sincronizan automáticamente al recuperar internet.", "Offline: PIN access, opening, sales, cash movements and closing are stored on this device. They sync automatically when internet returns."); words.put("Caducidades · saldos estimados", "Expiry dates · estimated stock"); words.put("Actualizar caducidades", "Refresh expiry dates"); words.put("Activa y registra las caducidades por producto desde administración.", "Enable and record expiry dates per product in administration."); words.put("Las salidas se estiman por la fecha más próxima. Revisa el anaquel; el código habitual no identifica el lote que tomó el cliente.", "Stock is estimated using the nearest expiry date first. Check the shelf; a standard barcode does not identify the batch taken by the customer.");
        // "Autorizar con PIN" is overwritten further down, so "Authorize with PIN" set here is
        // never returned.
        words.put("Autorizar con PIN", "Authorize with PIN"); words.put("Consultar autorización remota", "Check remote approval"); words.put("No hay ventas de prueba.", "There are no demo sales."); words.put("Solo registra una venta simulada.", "Records a simulated sale only."); words.put("Toca un importe para cobrar directamente.", "Tap an amount to take payment directly."); words.put("Registra únicamente un pago externo ya realizado. La app no hace un cargo en la terminal ni confirma transferencias.", "Record only an external payment already received. The app does not charge the terminal or verify transfers."); words.put("El crédito sin conexión usa el último disponible guardado y descuenta las ventas pendientes de esta caja.", "Offline credit uses the last saved available amount and deducts pending sales at this checkout."); words.put("Registra la venta en tu empresa. Tarjeta registra el pago recibido por separado; la integración bancaria sigue pendiente.", "Records the sale in your business. Card records a payment received separately; banking integration is still pending.");
        words.put("Cargos deshabilitados. La selección conserva una preferencia; no certifica compatibilidad ni conecta una terminal.", "Charges are disabled. This selection saves a preference; it does not certify compatibility or connect a terminal."); words.put("La impresora AirPrint guardada se usará automáticamente al finalizar. Bluetooth ESC/POS directo continúa pendiente en iOS.", "The saved AirPrint printer is used automatically when a sale is completed. Direct Bluetooth ESC/POS is still pending on iOS.");
        words.put("Equipo de este POS", "POS equipment"); words.put("Caducidades", "Expiry dates"); words.put("Confirmar cierre", "Confirm shift closing"); words.put("Guardar movimiento", "Save movement"); words.put("Guardar movimiento de prueba", "Save demo movement"); words.put("Tickets de este POS", "Receipts for this POS"); words.put("Tickets de este POS demo", "Demo POS receipts"); words.put("Tarjeta de débito", "Debit card"); words.put("Tarjeta de crédito", "Credit card"); words.put("Sin terminal", "No terminal"); words.put("Getnet externa · Por verificar", "External Getnet · Unverified"); words.put("Otro modelo · Por identificar", "Other model · To be identified");
        words.put("PIN de autorización · 4 dígitos", "Authorization PIN · 4 digits"); words.put("Porcentaje", "Percentage"); words.put("Monto fijo", "Fixed amount"); words.put("Permisos y descuentos", "Permissions and discounts"); words.put("Importe del descuento", "Discount amount"); words.put("¿Eliminar este pedido sin venta?", "Delete this order without a sale?"); words.put("Revisa el importe recibido.", "Check the amount received."); words.put("El efectivo recibido no cubre el total.", "Cash received does not cover the total."); words.put("Guarda o vacía la venta actual.", "Save or clear the current sale."); words.put("Indica importe y motivo.", "Enter an amount and a reason."); words.put("Revisa el importe.", "Check the amount."); words.put("Movimiento registrado.", "Movement recorded.");
        words.put("Siempre disponible", "Always available"); words.put("Paquetes disponibles", "Available packages"); words.put("Bajo pedido", "Made to order"); words.put("Sin código", "No code"); words.put("Cantidad revisada", "Verified quantity"); words.put("Saldo estimado", "Estimated balance");
        // The demo PIN hint is a fixed literal, so its numbers are translated only as part of the
        // exact whole string.
        words.put("DEMO LOCAL · Sin ventas ni cargos reales", "LOCAL DEMO · No real sales or charges"); words.put("DEMO LOCAL · Sin cargos reales", "LOCAL DEMO · No real charges"); words.put("PIN de prueba: 1234 administrador · 2222 gerente · 1111 cajero", "Demo PIN: 1234 administrator · 2222 manager · 1111 cashier"); words.put("Escanea las imágenes con el lector conectado a este iPhone o iPad. Se comprueban letras, números y símbolos sin cambiar tus productos.", "Scan the images with the scanner connected to this iPhone or iPad. Letters, numbers and symbols are checked without changing your products."); words.put("Escanea únicamente este código. Configura el lector para enviar Enter o Tab al terminar.", "Scan only this code. Set the scanner to send Enter or Tab when finished."); words.put("Si tu lector no lee pantallas, utiliza esta misma imagen impresa. Son datos de prueba, no comandos para configurar el lector.", "If your scanner cannot read a screen, print this image. These are test data, not scanner configuration commands."); words.put("Prueba aquí un código real: verás lo recibido y lo que usará NXO, sin agregar artículos a la venta.", "Test a real barcode here: see the raw reading and what NXO will use, without adding items to the sale."); words.put("Este lector envía solo mayúsculas. Se buscarán coincidencias sin distinguir mayúsculas y minúsculas. Las coincidencias ambiguas se bloquean; tus códigos no se modifican.", "This scanner sends uppercase only. Matches ignore letter case. Ambiguous matches are blocked; your barcodes are not changed."); words.put("iOS no permite distinguir aquí dos lectores que actúan como teclado. Al cambiar de lector o de distribución, repite la prueba o vuelve al modo normal.", "iOS cannot distinguish two keyboard scanners here. When changing scanners or keyboard layout, repeat the test or return to normal mode."); words.put("Modo calibrado", "Calibrated mode");
        words.put("Lector", "Scanner");
        // This exact entry covers the bare "Lector · " text. Longer texts that start with it miss
        // the map and go through the recursive prefix branch in text().
        words.put("Lector · ", "Scanner · ");
        // The singular and plural forms are separate keys, and each is used only when the whole
        // string equals it. Inside longer status lines, the plural is handled by the replace chain
        // and the fragment pass instead.
        words.put("operación pendiente", "pending operation");
        words.put("operaciones pendientes", "pending operations");
        words.put("Revisión requerida", "Review required");
        words.put("Guardado en este equipo", "Saved on this device");
        words.put("Terminal Santander / Getnet", "Santander / Getnet terminal");
        words.put("Pendiente", "Pending");
        words.put("Usar huella del gerente", "Use manager fingerprint");
        words.put("Ingresar código de gerente", "Enter manager code");
        words.put("Ver autorización remota", "Check remote approval");
        words.put("Autorización activa", "Approval in progress");
        words.put("La solicitud sigue abierta. Puedes volver aquí y probar otra vía si la primera no funciona.", "The request remains active. You can return here and try another method if the first one does not work.");
        words.put("Seguir con la venta", "Continue editing sale");
        words.put("Cancelar descuento", "Cancel discount");
        words.put("Quitar descuento", "Remove discount");
        words.put("Solicitar autorización", "Request approval");
        words.put("Elegir otra vía de autorización", "Choose another approval method");
        words.put("La persona autorizada debe colocar una huella nueva en el checador de esta caja. La solicitud sigue abierta.", "The authorized person must scan a new fingerprint on this register's clock. The request remains open.");
        words.put("La autorización remota se está consultando automáticamente.", "Remote approval is being checked automatically.");
        words.put("Volver a opciones", "Back to options");
        words.put("Autorizar por código", "Approve with code");
        words.put("Autorizar", "Approve");
        words.put("Autorización en curso", "Authorization in progress");
        words.put("La solicitud ya está enviada. El POS revisa automáticamente la autorización remota.", "The request has been sent. The POS checks remote approval automatically.");
        words.put("La solicitud está activa. El PIN o la huella pueden autorizarla aquí.", "The request is active. A PIN or fingerprint can authorize it here.");
        words.put("Leer huella del gerente", "Scan manager fingerprint");
        words.put("Seguir atendiendo", "Continue serving customers");
        // Repeats a key already put earlier with the same value, so the map's result does not
        // change.
        words.put("Guardar pedido", "Save order");
        // This later put replaces the earlier value for the same key, making "Approve with PIN"
        // the effective translation.
        words.put("Autorizar con PIN", "Approve with PIN");
        // Overrides the earlier wording of this key; HashMap keeps only this last value.
        words.put("El PIN debe tener exactamente 4 dígitos.", "The PIN must have exactly 4 digits.");
        words.put("Solicitud enviada. La autorización remota se revisa automáticamente; puedes seguir atendiendo o guardar este pedido.", "Request sent. Remote approval is checked automatically; you can keep serving or save this order.");
        words.put("La solicitud se envía automáticamente. Puedes esperar, autorizar con PIN/huella o guardar el pedido.", "The request is sent automatically. You can wait, authorize by PIN/fingerprint, or save the order.");
        words.put("Código o huella", "PIN or fingerprint");
        words.put("Descuento autorizado por PIN.", "Discount approved by PIN.");
        words.put("Descuento autorizado remotamente.", "Discount approved remotely.");
        words.put("Huella autorizada para esta venta.", "Fingerprint approved for this sale.");
        words.put("Esperando respuesta de autorización…", "Waiting for approval…");
        words.put("La solicitud sigue pendiente. Puedes volver a revisarla o guardar el pedido.", "The request is still pending. You can check again or save the order.");
    }
    /**
     * Returns the English form of a Spanish UI string, or the input itself when no rule applies.
     * The stages run in a fixed order and the first that matches returns: exact map hit, "Lector ·
     * " prefix, symbol prefix, connection-status rewrite, then the fragment pass. Recursive calls
     * re-enter at the top, so a remainder can itself hit the map or any later stage.
     */
    static String text(String value) {
        // A null is returned as null, and with the flag off every string comes back untouched
        // without any map or regex work.
        if (value == null || !english) return value;
        String exact = words.get(value);
        // An exact hit wins over every rule below, so adding a full string to the map overrides
        // how the prefix and fragment logic would have handled it.
        if (exact != null) return exact;
        // Splits off the scanner prefix and translates both halves. For example, "Lector · Modo
        // calibrado" becomes text("Lector") = "Scanner", plus " · ", plus text("Modo calibrado") =
        // "Calibrated mode". An unknown remainder runs through the remaining stages and may come
        // back unchanged.
        if (value.startsWith("Lector · ")) return text("Lector") + " · " + text(value.substring("Lector · ".length()));
        // Each of the two symbol prefixes, followed by two spaces, is kept verbatim and the rest
        // is translated recursively. For example, "☾  Activar modo noche" becomes "☾  Switch to
        // dark mode". Each recursive call gets a shorter string, so the recursion ends.
        for (String symbol : new String[]{"☀  ", "☾  "}) if (value.startsWith(symbol)) return symbol + text(value.substring(symbol.length()));
        // Status lines are rewritten by chained replace calls, which change every occurrence
        // anywhere in the string. The branch returns directly, so the fragment pass never runs on
        // these lines. " operaciones pendientes" is replaced before " pendientes"; in the other
        // order the shorter match would leave "operaciones pending operations". For example, "Sin
        // conexión · 3 operaciones pendientes" becomes "Offline · 3 pending operations", and
        // "Conectado · 2 pendientes" becomes "Connected · 2 pending operations". Exact status
        // strings such as "Sin conexión · copia local" were already caught by the map lookup.
        if (value.startsWith("Conectado · ") || value.startsWith("Sin conexión · "))
            return value.replace("Conectado · ", "Connected · ").replace("Sin conexión · ", "Offline · ").replace(" operaciones pendientes", " pending operations").replace(" pendientes", " pending operations").replace("Revisión requerida", "Review required");
        // A LinkedHashMap keeps insertion order, so the loop below tries fragments in exactly the
        // listed order. The map is local and is built again on each call that reaches this point.
        java.util.LinkedHashMap<String,String> fragments = new java.util.LinkedHashMap<>();
        fragments.put("Lector · ", "Scanner · "); fragments.put("Modo calibrado", "Calibrated mode"); fragments.put("Modo normal", "Normal mode");
        // Keys without a leading space act as prefixes of composed labels, such as "Ticket · "
        // plus an identifier. Keys with a leading space are word endings that follow a count, such
        // as " artículos".
        fragments.put("Efectivo · ", "Cash · "); fragments.put("Venta (", "Sale ("); fragments.put("Ticket · ", "Receipt · "); fragments.put(" artículos", " items"); fragments.put(" disponibles", " available"); fragments.put(" operaciones pendientes", " pending operations"); fragments.put("Conectado · ", "Connected · "); fragments.put("Sin conexión · ", "Offline · "); fragments.put("Cliente seleccionado · ", "Selected customer · "); fragments.put("Cantidad de ", "Quantity of "); fragments.put("Descuento −", "Discount −"); fragments.put("Subtotal\n", "Subtotal\n"); fragments.put("Perfil lector: normal", "Scanner profile: normal"); fragments.put("Perfil lector: calibrado", "Scanner profile: calibrated"); fragments.put("▥ Último lector · ", "▥ Scanner · "); fragments.put("Pendiente · ", "Pending · "); fragments.put("Caja · ", "Cash · "); fragments.put("Paso ", "Step ");
        // result starts as the original text, so a string that no fragment matches is returned
        // exactly as given.
        String result = value;
        // Prefix fragments apply when the text starts with them; suffix fragments (leading space) only apply to texts starting with a number.
        for (Map.Entry<String,String> f : fragments.entrySet()) if (result.startsWith(f.getKey()) || value.matches("^[0-9].*") && f.getKey().startsWith(" ")) result = result.replace(f.getKey(), f.getValue());
        // Returns the text after all matching fragments were swapped; any part of the string that
        // no fragment covers stays in Spanish.
        return result;
    }

}
