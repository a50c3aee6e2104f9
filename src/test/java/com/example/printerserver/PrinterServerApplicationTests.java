/*
 * Starts the server once against a settings file holding a freshly picked free port. It then
 * checks over HTTP that the server listens there, that a print request yields one PDF page per
 * label, and that a refused job comes back as an error. The settings file is the application's
 * own, so it is saved before startup and restored, or removed, after all tests. The two @Order
 * tests run first and the unordered ones after them, so deleting the settings cannot disturb a
 * print.
 */
package com.example.printerserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.Security;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Needs the stand-in printer from stubs/printer.sh and a display (xvfb-run -a).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrinterServerApplicationTests {
    private static final Path ayarlar = Path.of(PrinterServerApplication.ayarlar_path);
    private static final Path pdf_klasoru = Path.of(System.getProperty("user.home"), "PDF");
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Stays null when no settings file existed, which tells the teardown to delete rather than
     * restore.
     */
    private static byte[] eski_ayarlar;
    private static int port;

    @BeforeAll
    static void baslat() throws Exception {
        if (Files.exists(ayarlar)) {
            eski_ayarlar = Files.readAllBytes(ayarlar);
        }
        // Port 0 lets the OS pick a free port; the socket is closed at once so the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Written before main so the server reads this port and printer name at startup.
        Files.writeString(ayarlar, "# test ayarları\n\nApiPort=" + port + "\nYaziciAdi=etiket\n");
        PrinterServerApplication.main(new String[0]);
    }

    @AfterAll
    static void ayarlari_geri_yukle() throws Exception {
        if (eski_ayarlar != null) {
            Files.write(ayarlar, eski_ayarlar);
        } else {
            Files.deleteIfExists(ayarlar);
        }
    }

    @Test
    void serverAnswersOnThePortFromTheSettings() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build();
        // A 404 shows that a server answers on the configured port, even though nothing is mapped
        // at the root path.
        assertEquals(404, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        // weak TLS protocols stay disabled
        assertTrue(Security.getProperty("jdk.tls.disabledAlgorithms").contains("SSLv3"));
    }

    @Test
    void missingSettingsAreWrittenWithTheDefaults() throws Exception {
        Files.delete(ayarlar);
        PrinterServerApplication.main(new String[] {"--server.port=0"});
        // The defaults are expected with no trailing newline, unlike the file written at startup.
        assertEquals("ApiPort=8087\nYaziciAdi=etiket", Files.readString(ayarlar));
    }

    @Test
    @Order(1)
    void printSendsOnePagePerLabelToThePrinter() throws Exception {
        // Set one second back so a PDF stamped within the same second still counts as new.
        FileTime baslangic = FileTime.fromMillis(System.currentTimeMillis() - 1000);
        assertEquals(200, yazdir(Map.of("1", etiket("ELMA", "8690000000017", "TURKIYE", "24,90", "26,5"),
                "2", etiket("SÜT", "8690000000024", "", "32.5", "32.5"))));

        String pdf = null;
        // Polls up to 120 times at 500 ms, so it waits about 60 seconds in all.
        for (int i = 0; i < 120 && pdf == null; i++) {
            Thread.sleep(500);
            pdf = yeni_pdf(baslangic);
        }
        // The \b keeps /Pages from matching. String.valueOf turns a missing PDF into "null", so
        // the test fails on the count rather than with a NullPointerException.
        assertEquals(2, Pattern.compile("/Type\\s*/Page\\b").matcher(String.valueOf(pdf)).results().count());
    }

    // after a print: Java keeps the printer's state as first read, so the refusal comes from lpr
    @Test
    @Order(2)
    void printReportsAFailedPrintToTheCaller() throws Exception {
        // the printer refuses jobs, as a paused one does
        new ProcessBuilder("cupsreject", "etiket").inheritIO().start().waitFor();
        try {
            assertEquals(500, yazdir(Map.of("1", etiket("ELMA", "8690000000017", "TURKIYE", "24,90", "26,5"))));
        } finally {
            // Runs in finally so the printer accepts jobs again even if the assertion fails.
            new ProcessBuilder("cupsaccept", "etiket").inheritIO().start().waitFor();
        }
    }

    private static String etiket(String isim, String barkod, String mensei, String fiyat, String birim_fiyat)
            throws Exception {
        return new ObjectMapper().writeValueAsString(Map.of("sto_kisa_ismi", isim, "bar_kodu", barkod,
                "mensei", mensei, "fid_yenifiy_tutar", fiyat, "sto_birim_fiyat", birim_fiyat,
                "fid_tarih", "18.12.2026", "firma_adi", "ŞEKER MARKET"));
    }

    // posts the labels to /Print and gives the answer's status
    private static int yazdir(Map<String, String> etiketler) throws Exception {
        // Each map value is already a JSON string, so the body is an object whose values are
        // encoded labels.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/Print"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(etiketler)))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    // the first PDF the stand-in printer has finished writing since the given time
    private static String yeni_pdf(FileTime baslangic) throws Exception {
        if (!Files.isDirectory(pdf_klasoru)) {
            return null;
        }
        try (Stream<Path> files = Files.list(pdf_klasoru)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.getLastModifiedTime(file).compareTo(baslangic) >= 0) {
                    // ISO-8859-1 maps each byte to one char, so binary PDF data survives intact
                    // for the text checks.
                    String pdf = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    // A file without a trailing %%EOF may still be mid-write and is skipped until
                    // a later poll.
                    if (pdf.trim().endsWith("%%EOF")) {
                        return pdf;
                    }
                }
            }
        }
        // A null result makes the caller keep polling.
        return null;
    }
}
