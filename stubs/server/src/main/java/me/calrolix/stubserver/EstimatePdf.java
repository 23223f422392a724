// Stand-in for the app's REST server (the real server can't be had here): writes an estimate's
// PDF from its data with PDFBox.
package me.calrolix.stubserver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a one-page PDF in memory for an assignment's estimate: a bold heading with the provider
 * name, then lines for claim number, vehicle, VIN, estimate number, US-formatted amount and the
 * settlement options marked true ("none" if none are), with non-ASCII characters shown as '?'.
 */
final class EstimatePdf {
    private EstimatePdf() {}

    /** Kept referenced so the level sticks: PDFBox otherwise logs a warning per missing system font. */
    private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
    }

    static byte[] make(String providerName, Model.Assignment a) {
        Model.Estimate e = a.claim.estimate;
        List<String> options = new ArrayList<>();
        for (Map.Entry<String, Boolean> o : e.settlement_options.entrySet()) {
            if (Boolean.TRUE.equals(o.getValue())) options.add(o.getKey());
        }
        String[] lines = {
                "Claim number: " + a.claim_number,
                "Vehicle: " + a.full_vehicle,
                "VIN: " + (a.claim.vehicle == null ? "" : a.claim.vehicle.vin),
                "Estimate number: " + e.id,
                String.format(Locale.US, "Amount: $%,.2f", e.amount),
                "Settlement options: " + (options.isEmpty() ? "none" : String.join(", ", options)),
        };
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA_BOLD, 18);
                text.newLineAtOffset(72, 700);
                text.showText(ascii(providerName + " - Repair estimate"));
                text.setFont(PDType1Font.HELVETICA, 12);
                text.setLeading(18);
                text.newLine();
                for (String line : lines) {
                    text.newLine();
                    text.showText(ascii(line));
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The standard fonts cover little beyond ASCII; anything else becomes '?'. */
    private static String ascii(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", "?");
    }
}
