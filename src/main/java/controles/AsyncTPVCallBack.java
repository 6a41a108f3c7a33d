package controles;

/** Asynchronous keypad callback with a default for the optional event. */
public interface AsyncTPVCallBack {
    /** Notify that a numeric key was pressed.
     *
     * @param key selected number. */
    void pulsadoNumero(String key);

    /** Notify that an article was pressed.
     *
     * @param article identifier. */
    void pulsadoArticulo(String article);

    /** Notify that an additive was pressed.
     *
     * @param additive identifier. */
    void pulsadoAditivo(String additive);

    /** Notify that a toggle state changed.
     *
     * @param enabled new state. */
    void pulsadoToggle(boolean enabled);

    /** Request layout recalculation. */
    void needResize();

    /** Notify that payment functions changed.
     *
     * @param enabled new state. */
    default void paymentFunctionsChanged(boolean enabled) {}
}
