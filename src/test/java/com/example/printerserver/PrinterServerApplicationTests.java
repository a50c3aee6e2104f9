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
import org.junit.jupiter.api.Test;

// Needs the stand-in printer from stubs/printer.sh and a display (xvfb-run -a).
class PrinterServerApplicationTests {
    private static final Path ayarlar = Path.of(PrinterServerApplication.ayarlar_path);
    private static final Path pdf_klasoru = Path.of(System.getProperty("user.home"), "PDF");
    private static final HttpClient client = HttpClient.newHttpClient();
    private static byte[] eski_ayarlar;
    private static int port;

    @BeforeAll
    static void baslat() throws Exception {
        if (Files.exists(ayarlar)) {
            eski_ayarlar = Files.readAllBytes(ayarlar);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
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
        assertEquals(404, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        // weak TLS protocols stay disabled
        assertTrue(Security.getProperty("jdk.tls.disabledAlgorithms").contains("SSLv3"));
    }

    @Test
    void missingSettingsAreWrittenWithTheDefaults() throws Exception {
        Files.delete(ayarlar);
        PrinterServerApplication.main(new String[] {"--server.port=0"});
        assertEquals("ApiPort=8087\nYaziciAdi=etiket", Files.readString(ayarlar));
    }

    @Test
    void printSendsOnePagePerLabelToThePrinter() throws Exception {
        FileTime baslangic = FileTime.fromMillis(System.currentTimeMillis() - 1000);
        ObjectMapper json = new ObjectMapper();
        String elma = json.writeValueAsString(Map.of("sto_kisa_ismi", "ELMA", "bar_kodu", "8690000000017",
                "mensei", "TURKIYE", "fid_yenifiy_tutar", "24,90", "sto_birim_fiyat", "26,5",
                "fid_tarih", "18.12.2026", "firma_adi", "ŞEKER MARKET"));
        String sut = json.writeValueAsString(Map.of("sto_kisa_ismi", "SÜT", "bar_kodu", "8690000000024",
                "mensei", "", "fid_yenifiy_tutar", "32.5", "sto_birim_fiyat", "32.5",
                "fid_tarih", "18.12.2026", "firma_adi", "ŞEKER MARKET"));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/Print"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(Map.of("1", elma, "2", sut))))
                .build();
        assertEquals(200, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());

        String pdf = null;
        for (int i = 0; i < 120 && pdf == null; i++) {
            Thread.sleep(500);
            pdf = yeni_pdf(baslangic);
        }
        assertEquals(2, Pattern.compile("/Type\\s*/Page\\b").matcher(String.valueOf(pdf)).results().count());
    }

    // the first PDF the stand-in printer has finished writing since the given time
    private static String yeni_pdf(FileTime baslangic) throws Exception {
        if (!Files.isDirectory(pdf_klasoru)) {
            return null;
        }
        try (Stream<Path> files = Files.list(pdf_klasoru)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.getLastModifiedTime(file).compareTo(baslangic) >= 0) {
                    String pdf = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    if (pdf.trim().endsWith("%%EOF")) {
                        return pdf;
                    }
                }
            }
        }
        return null;
    }
}
