/*
 * Starts the Spring Boot printer server after loading resource/Settings.properties, creating that
 * file with defaults when it is absent. ApiPort becomes the server port, and YaziciAdi becomes the
 * printer name that PrinterController reads from yazici_adi.
 */
package com.example.printerserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PrinterServerApplication {
    public static final String ayarlar_path = "resource/Settings.properties";

    public static String api_port = "8087";
    public static String yazici_adi = "etiket";


    public static void main(String[] args) {
        // ayarları al
        if (ayar_dosyasi_oku()) {

            SpringApplication app = new SpringApplication(PrinterServerApplication.class);
            // Spring Boot otherwise sets java.awt.headless to true. Printing goes through Java
            // print services.
            app.setHeadless(false);

            // başlangıç propertileri(port numarasını değiştirmek gibi)  buradan ekleniyor
            Map<String, Object> properties = new HashMap<>();
            properties.put("server.port", api_port);
            // Default properties have the lowest precedence, so a server.port given elsewhere,
            // such as on the command line, overrides the settings file.
            app.setDefaultProperties(properties);

            // başlat
            app.run(args);
        }
    }

    /**
     * Returns false, which skips startup, when the file can be neither read nor created, or when a
     * line cannot be parsed.
     */
    private static boolean ayar_dosyasi_oku() {

        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(ayarlar_path));
        } catch (FileNotFoundException e) {

            new File("resource/").mkdir();

            File f = new File(ayarlar_path);
            try {
                FileWriter wr = new FileWriter(f);
                wr.write("ApiPort=8087\nYaziciAdi=etiket");
                wr.flush();
                wr.close();
                br = new BufferedReader(new FileReader(ayarlar_path));
            } catch (IOException ioException) {
                ioException.printStackTrace();
                return false;
            }
        }
        HashMap<String, String> properties = new HashMap<>();
        try {

            String st;
            while ((st = br.readLine()) != null) {

                if (st.startsWith("#") || st.trim().isEmpty()) {
                    continue;
                }

                // Splitting at the first = keeps any later = signs in the value. A non-blank line
                // without = has no items[1], so the index exception is caught below. Keys are not
                // trimmed: "ApiPort =9000" stores "ApiPort " with a trailing space, which the
                // lookups below miss.
                String[] items = st.split("=", 2);
                properties.put(items[0], items[1]);
            }
            br.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        api_port=properties.getOrDefault("ApiPort", api_port);
        yazici_adi=properties.getOrDefault("YaziciAdi", yazici_adi);
        return true;
    }
}
