/*
 * Reads rows from the first table of a spreadsheet archive. init scans the zip for content.xml,
 * parses it and keeps an iterator over that table's row elements. readLine then turns each row
 * into a string array, skipping rows whose cells have no paragraph and expanding repeated cells.
 * The whole table stays in memory as a DOM, and close has nothing to release.
 */
package si.elmevo.common.dataimport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OdsFileReader extends AbstractFileReader {

    /**
     * Set only when content.xml is found; readLine depends on it.
     */
    private Iterator<Node> nodeIterator;

    @Override
    public void init(InputStream inputStream) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        while (zipEntry != null) {
            // The search stops at the first matching entry and leaves later entries unread.
            if (zipEntry.getName().equalsIgnoreCase("content.xml")) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // uploaded content must not resolve DTDs or external entities
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                // The parser reads straight from the zip stream, which at this point yields only
                // the content.xml entry.
                Document document = docBuilder.parse(zipInputStream);

                Element rootElement = document.getDocumentElement();

                // Lookups compare qualified names because the factory is not namespace-aware; each
                // returns the first matching direct child.
                Node bodyNode = getSubNodeByName(rootElement, "office:body");
                Node spreadsheetNode = getSubNodeByName(bodyNode, "office:spreadsheet");
                Node tableNode = getSubNodeByName(spreadsheetNode, "table:table");

                List<Node> tableRowNodes = getSubNodesByName(tableNode, "table:table-row");
                nodeIterator = tableRowNodes.iterator();
                break;
            }
            zipEntry = zipInputStream.getNextEntry();
        }

    }

    @Override
    public void close() throws Exception {
        // do nothing
    }

    @Override
    public String[] readLine() throws Exception {
        // skip rows without any text
        while (true) {
            if (!nodeIterator.hasNext()) {
                return null;
            }

            Node rowNode = nodeIterator.next();
            List<Node> cellNodes = getSubNodesByName(rowNode, "table:table-cell");

            ArrayList<String> data = new ArrayList<String>(cellNodes.size());
            // n is the index in data of the value just added for the current cell, so repeats copy
            // that value.
            int n = 0; boolean emptyLine = true;
            for (Node cellNode : cellNodes) {
                Node textNode = getSubNodeByName(cellNode, "text:p");
                // A cell counts as text once it has a text:p child, even if that paragraph is
                // empty.
                if (textNode != null) {
                    data.add(textNode.getTextContent());
                    emptyLine = false;
                } else {
                    data.add("");
                }

                // A cell with text a repeated 3 times adds data.get(0) twice, leaving [a, a, a]
                // and n at 3 after the increment; the count is expanded in full, whatever its
                // size.
                Node repeatedAttribute = cellNode.getAttributes().getNamedItem("table:number-columns-repeated");
                if (repeatedAttribute != null) {
                    // A count that is not a number throws NumberFormatException, which readFile
                    // wraps.
                    int repeatCount = Integer.parseInt(repeatedAttribute.getTextContent());
                    for (int i = 1; i < repeatCount; i++, n++) {
                        data.add(data.get(n));
                    }
                }
                n++;
            }
            
            // An all-empty row loops on to the next one instead of returning, so null comes only
            // when the rows run out.
            if(!emptyLine){
                return data.toArray(new String[0]);
            }
        }
    }

    /**
     * Returns the first direct child with exactly that name, or null.
     */
    private Node getSubNodeByName(Element element, String name) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node subNode = nodeList.item(i);
            if (name.equals(subNode.getNodeName())) {
                return subNode;
            }
        }
        return null;
    }

    private Node getSubNodeByName(Node node, String name) {
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node subNode = nodeList.item(i);
            if (name.equals(subNode.getNodeName())) {
                return subNode;
            }
        }
        return null;
    }

    private List<Node> getSubNodesByName(Node node, String name) {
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
}
