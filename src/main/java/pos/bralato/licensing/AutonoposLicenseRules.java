package pos.bralato.licensing;

/**
 * Tells kitchen command jobs (which need licence mode 3) from document jobs in the ImpRouter
 * queue.
 */
public final class AutonoposLicenseRules {

    private AutonoposLicenseRules() {
    }

    /**
     * Command jobs are routed through a send action; document jobs ("total_document",
     * "local_document"...) carry none.
     */
    public static boolean isCommandJob(String source, int sendActionId) {
        return sendActionId > 0 && (source == null || !source.trim().endsWith("_document"));
    }
}
