/*
 * Serves POST /Print, which turns a JSON batch of stock labels into a JasperReports print job.
 * Print decodes each entry into one row map, compiles resource/EtiketTasarim.jrxml and fills it
 * from the list of rows. It then hands the result to Yazdir, which sends it to the printer named
 * in the static PrinterServerApplication.yazici_adi, set at startup. Only JRException becomes an
 * HTTP 500 response.
 */
package com.example.printerserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrinterController {

    /**
     * Prints without a dialog on a printable area of 100 by 80 mm starting at the page origin. The
     * system default service is the fallback. Any service whose name equals seciliyazici exactly
     * (case-sensitive) replaces it, and when several match, the last one listed wins.
     */
    private static void Yazdir(JasperPrint jasperPrint, String seciliyazici) throws JRException {
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();

        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
        printRequestAttributeSet.add(new MediaPrintableArea(0, 0, 100, 80, MediaPrintableArea.MM));
        PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
        SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
        configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
        configuration.setPrintServiceAttributeSet(printServiceAttributeSet);

        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();

        // seçilen yazıcıyı set etmemiz gerekiyor
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService printer : services) {
            if (printer.getName().equals(seciliyazici)) {
                printService = printer;
            }
        }
        configuration.setPrintService(printService);
        configuration.setDisplayPrintDialog(false);
        exporter.setConfiguration(configuration);
        exporter.exportReport();
        System.out.println("Yazdırıldı" + printService.getName());
    }

    @RequestMapping(method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, value = "/Print")
    @ResponseBody
    public ResponseEntity<String> Print(@RequestBody Map<String, String> Data) throws JsonProcessingException {

        JasperReportsContext jasperReportsContext = DefaultJasperReportsContext.getInstance();
        // Set before compiling and filling so that JasperReports looks up extensions through
        // Myextensions.
        jasperReportsContext.setProperty("net.sf.jasperreports.extensions.registry.class", Myextensions.class.getName());

        // listeye etiket sayısı kadar mapler koyuyoruz
        List<Map<String, ?>> list = new ArrayList<>();

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        System.out.println(gson.toJson(Data));

        // Keys of the request body are ignored. Each value must itself be a JSON object encoded as
        // a string, such as {"bar_kodu":"123"}, and yields one row. A value that is not such a
        // string makes readValue throw JsonProcessingException before anything is printed.
        for (Map.Entry<String, String> entry : Data.entrySet()) {
            // gelen jsondaki her bir stoğun parametreleri burada
            Map<String, String> obj = new ObjectMapper().readValue(entry.getValue(), new TypeReference<Map<String, String>>() {
            });

            // aşağıdaki map stoğun parametre değerlerini içerir
            // her bir map i listeye koyacağız
            Map<String, Object> hashMap = new HashMap<>();

            hashMap.put("sto_kisa_ismi", obj.get("sto_kisa_ismi"));
            hashMap.put("bar_kodu", obj.get("bar_kodu"));

            String mensei = obj.get("mensei");
            // A missing mensei key makes replace throw NullPointerException. Otherwise each
            // TURKIYE is rewritten with Turkish letters.
            mensei = mensei.replace("TURKIYE", "TÜRKİYE");
            hashMap.put("sto_mensei", mensei);
            // Commas become dots so that a decimal comma parses: 12,50 becomes 12.50. A value with
            // both separators, such as 1.234,50, turns into 1.234.50, and parseDouble throws
            // NumberFormatException.
            hashMap.put("fid_yenifiy_tutar", Double.parseDouble(obj.get("fid_yenifiy_tutar").replace(",", ".")));

            hashMap.put("sto_birim_fiyat", Double.parseDouble(obj.get("sto_birim_fiyat").replace(",", ".")));

            hashMap.put("fid_tarih", obj.get("fid_tarih"));
            hashMap.put("firma_adi", obj.get("firma_adi"));
            // stoğun oluşturulan map ini listeye koyuyoruz
            list.add(hashMap);
        }
        try {

            JasperReport jasperReport = JasperCompileManager.compileReport("resource/EtiketTasarim.jrxml");

            // No parameters are passed. Each map in list becomes one record whose keys serve as
            // the report's field names.
            JasperPrint jPrint = JasperFillManager.fillReport(jasperReport, null, new JRMapCollectionDataSource(list));

            Yazdir(jPrint, PrinterServerApplication.yazici_adi);
        } catch (JRException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
        // Success builds no ResponseEntity; only the failure branch sets a body.
        return null;
    }


}
