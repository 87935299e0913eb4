/*
 * Static helpers for the rest of the program: measuring elapsed time from a millisecond timestamp,
 * formatting a Calendar as an ISO 8601 string with a numeric offset, serializing a DOM node to
 * indented XML text, and reading a whole file into a String. The methods share no state, and
 * printXML builds on xmlToString.
 */
package yu.ac.bg.rcub.netiis.external.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public final class Util {

    /**
     * Subtracts the given System.currentTimeMillis() reading from now; the int cast wraps once the
     * difference passes Integer.MAX_VALUE milliseconds, about 24.8 days.
     */
    public static int elapsedTimeMilis(long sinceTime) {
        return (int) (System.currentTimeMillis() - sinceTime);
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    public static int elapsedTimeSecs(long sinceTime) {
        return (int) ((System.currentTimeMillis() - sinceTime) / 1000);
    }

    /**
     * Formatira vreme iz Calendar objekta kao String u formatu 'yyyy-MM-dd'T'HH:mm:ss+01:00'
     * @param cal kalendar cije se vreme i vremenska zona (zajedno sa letnjim racunanjem vremena) formatiraju
     * @return formatiran String u formatu 'yyyy-MM-dd'T'HH:mm:ss+01:00'
     */
    public static String formatISO8601(Calendar cal) {

        MessageFormat as8601 = new MessageFormat("{0,time,yyyy-MM-dd'T'HH:mm:ss}"
                + "{1,number,+00;-00}:{2,number,00}");
        ((SimpleDateFormat) as8601.getFormatsByArgumentIndex()[0]).setTimeZone(cal.getTimeZone());
        // Adds the daylight saving shift to the raw offset: 3600000 plus 3600000 ms is 120
        // minutes, so zoneHrs is 2, zoneMin is 0, and the suffix is +02:00.
        long zoneOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        zoneOffset /= 60000L;// in minutes
        int zoneHrs = (int) (zoneOffset / 60L);
        int zoneMin = (int) (zoneOffset % 60L);
        // The sign is carried by the hour field, so -210 minutes prints as -03:30.
        if (zoneMin < 0) {
            zoneMin = -zoneMin;
        }
        return as8601.format(new Object[]{cal.getTime(),
                    zoneHrs, zoneMin});
    }

    /**
     * Ispisuje XML tako sto ispise obican dokument kao String na 
     * konzolu, metodom xmlToString
     * @param node cvor koji se ispisuje
     */
    public static void printXML(Node node) {

        System.out.println("XML OUTPUT:\n");
        // Exceptions are only printed, so the end marker still appears after a failure.
        try {

            String xmlString = xmlToString(node);

            System.out.println(xmlString);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
        System.out.println("\nEND OF XML OUTPUT");

    }

    public static String xmlToString(Node node)
            throws TransformerConfigurationException, TransformerFactoryConfigurationError,
            TransformerException {

        // A transformer built without a stylesheet copies the node unchanged.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(node);
        transformer.transform(source, result);
        String xmlString = result.getWriter().toString();

        return xmlString;

    }

    public static String readEntireFileToString(File file) throws IOException {

        byte[] contents = Files.readAllBytes(file.toPath());
        // Decodes with the platform default charset, and malformed bytes become replacement
        // characters.
        return Charset.defaultCharset().decode(ByteBuffer.wrap(contents)).toString();
    }

}
