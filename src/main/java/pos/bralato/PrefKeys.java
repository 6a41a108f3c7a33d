package pos.bralato;

/**
 * Claves de SharedPreferences.
 */
public final class PrefKeys {

    /**
     * These strings are the stored keys, so changing a value orphans settings already saved under
     * the old key. Zoom keys are SALON_ZOOM_PREFIX plus a per-salon suffix.
     */
    private PrefKeys() {}

    /** Tipo de conexion. */
    public static final String CONN_ID = "PrefConID";

    /** Canal del cable. */
    public static final String CABLE_CHANNEL = "cable_channel";

    /** Interruptor: imprimir los tickets. */
    public static final String PRINT_TICKETS_ENABLED = "optPrintTickets";

    /** Interruptor: imprimir los comandos. */
    public static final String PRINT_COMMANDS_ENABLED = "optPrintCommands";

    /** Idioma de la app. */
    public static final String APP_LANGUAGE = "preferencesAppLanguage";

    /** Copias de ticket. */
    public static final String PRINT_TICKET_COPIES = "preferencesTicketCopies";

    /** Prefijo de la clave del zoom de cada salon. */
    public static final String SALON_ZOOM_PREFIX = "zoom_salon_";

    /** Comportamiento de impresion. */
    public static final String PRINT_HOW = "preferencesHowToPrint";

    /** Donde se imprime. */
    public static final String PRINT_WHERE = "preferencesWhereToPrint";
}
