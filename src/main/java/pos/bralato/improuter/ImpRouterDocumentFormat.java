/*
 * Holds one improuter_document_formats row as filled by the repository's loader.
 */
package pos.bralato.improuter;

final class ImpRouterDocumentFormat {
	String formatKey = "";
	int id;
	String name = "";
	int tickettextId;
	String tickettextName = "";
	String tickettextSource = "";
	String formatJson = "";
}
