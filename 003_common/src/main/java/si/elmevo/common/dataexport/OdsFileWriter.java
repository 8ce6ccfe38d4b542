/*
 * Produces a spreadsheet file by keeping rows in memory and rebuilding a template archive from the
 * classpath only at close. Every template entry is copied into a new zip written to the caller's
 * stream. Only content.xml is parsed: its first table is cleared of rows and refilled with one row
 * per buffered line and one string cell per value. Closing the zip also closes the caller's
 * stream, so init must come before close and nothing more can be written to that stream
 * afterwards.
 */
package si.elmevo.common.dataexport;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdsFileWriter extends AbstractFileWriter {

    /**
     * Template archive, read again on every close; it must contain content.xml with office:body,
     * office:spreadsheet and table:table under those exact prefixed names.
     */
    private static final String emptyFilePath = "/si/elmevo/common/dataexport/empty.ods";
    private ZipOutputStream zipOutputStream;
    /**
     * Rows collected by writeLine; nothing reaches the stream until close.
     */
    private List<String[]> lines = new LinkedList<String[]>();

    @Override
    public void init(OutputStream outputStream) throws Exception {
        zipOutputStream = new ZipOutputStream(outputStream);
    }

    @Override
    public void close() throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(new ClassPathResource(emptyFilePath).getInputStream());
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        while (zipEntry != null) {
            //copy entry to out zip stream
            ZipEntry outZipEntry = new ZipEntry(zipEntry.getName());
            zipOutputStream.putNextEntry(outZipEntry);
            if (zipEntry.getName().equalsIgnoreCase("content.xml")) {
                //read xml
                byte[] data = readData(zipInputStream);
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document document = docBuilder.parse(new ByteArrayInputStream(data));

                Element rootElement = document.getDocumentElement();

                // The factory is not namespace-aware, so lookups match qualified node names; each
                // step takes the first matching direct child, or null if there is none.
                Node bodyNode = getSubNodeByName(rootElement, "office:body");
                Node spreadsheetNode = getSubNodeByName(bodyNode, "office:spreadsheet");
                Node tableNode = getSubNodeByName(spreadsheetNode, "table:table");

                // Matches are gathered into a separate list first because the NodeList from
                // getChildNodes is live, and removing from it while indexing would skip rows.
                List<Node> tableRowNodes = getSubNodesByName(tableNode, "table:table-row");
                for (Node node : tableRowNodes) {
                    //remove all old rows from the table node
                    tableNode.removeChild(node);
                }

                // Every buffered line becomes one row, in order, and every value becomes one cell;
                // an empty array gives an empty row.
                for (String[] line : lines) {
                    //add row node
                    Element rowElement = document.createElement("table:table-row");
                    rowElement.setAttribute("style-name", "ro1");
                    tableNode.appendChild(rowElement);
                    for (String text : line) {
                        //add cell element
                        Element cellElement = document.createElement("table:table-cell");
                        cellElement.setAttribute("style-name", "ce1");
                        cellElement.setAttribute("value-type", "string");
                        rowElement.appendChild(cellElement);
                        //add text element
                        Element textElement = document.createElement("text:p");
                        // The value is stored as a text node, so the serializer escapes characters
                        // such as < and &.
                        textElement.setTextContent(text);
                        cellElement.appendChild(textElement);
                    }
                }

                // The document is written as UTF-8 XML straight into the open zip entry.
                OutputFormat outputFormat = new OutputFormat("XML", "UTF-8", false);
                XMLSerializer serializer = new XMLSerializer(zipOutputStream, outputFormat);
                serializer.asDOMSerializer();
                serializer.serialize(document.getDocumentElement());

            } else {
                // binary copy data
                int n = zipInputStream.read();
                while (n >= 0) {
                    zipOutputStream.write(n);
                    n = zipInputStream.read();
                }
            }
            //close entries
            zipOutputStream.closeEntry();
            zipInputStream.closeEntry();
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
        // Finishing the zip here also closes the stream handed to init.
        zipOutputStream.close();
    }

    @Override
    public void writeLine(String[] line) throws Exception {
        lines.add(line);
    }

    /**
     * Returns the first direct child whose node name equals name, or null.
     */
    private static Node getSubNodeByName(Element element, String name) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node subNode = nodeList.item(i);
            if (name.equals(subNode.getNodeName())) {
                return subNode;
            }
        }
        return null;
    }

    /**
     * Same lookup for a plain Node; the Element overload is the one chosen for the root element.
     */
    private static Node getSubNodeByName(Node node, String name) {
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node subNode = nodeList.item(i);
            if (name.equals(subNode.getNodeName())) {
                return subNode;
            }
        }
        return null;
    }

    /**
     * Returns every direct child with that name, in document order, as a separate list.
     */
    private static List<Node> getSubNodesByName(Node node, String name) {
        List<Node> subNodes = new LinkedList<Node>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node subNode = nodeList.item(i);
            if (name.equals(subNode.getNodeName())) {
                subNodes.add(subNode);
            }
        }
        return subNodes;
    }

    /**
     * Reads byte by byte until read returns -1, which for a ZipInputStream marks the end of the
     * current entry.
     */
    private static byte[] readData(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int n = inputStream.read();
        while (n >= 0) {
            buffer.write(n);
            n = inputStream.read();
        }
        return buffer.toByteArray();
    }
}
