/*
 * Splits a header value such as "form-data; name="f"; filename="a.txt"" into two parts: the text
 * before the first semicolon, and an ordered map of attributes. It can also turn those parts back
 * into text. The parsing constructor keeps the text it was given, and getRawValue returns that
 * text unchanged. Later edits through the setters or addAttribute therefore only reach the output
 * when the object was built with the empty constructor. Attribute names keep their case in the
 * map, but getAttribute matches them ignoring case.
 */
package si.elmevo.common.web.content;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import si.elmevo.common.utils.MapUtil;
import si.elmevo.common.utils.ObjectUtil;

public class HeaderValue {
  private String basePart;
  /**
   * Insertion-ordered, so attributes come back out in the order they were parsed or added. A
   * repeated name overwrites the value but keeps its first position.
   */
  private Map<String, String> attributes = new LinkedHashMap<>();
  private String rawValue;

  public HeaderValue() {}
  
  /**
   * value must not be null. Example: "form-data; name="a b"; filename=x" gives base part
   * form-data, name mapped to "a b" with the quoted space kept, and filename mapped to x, which is
   * stored when the input ends.
   */
  public HeaderValue(String value) {
    rawValue = value;
    
    int n = value.indexOf(';');
    
    if (n < 0) {
      basePart = value.trim();
    }
    else {
      basePart = value.substring(0, n).trim();
      StringBuilder attributeName = new StringBuilder();
      StringBuilder attributeValue = null;
      // Holds the quote character that opened the current value. While it is set, spaces and
      // semicolons belong to the value, and only the same quote character closes it.
      Character attributeValueEnd = null;
      
      for (int i = n + 1; i < value.length(); i++) {
        char c = value.charAt(i);
        
        if (c == '=') {
          if (attributeValue == null) {
            attributeValue = new StringBuilder();
          }
        }
        else if (c == ' ') {
          // An unquoted value ends at a space, so "a=1 b=2" yields two attributes. Spaces outside
          // a value are dropped rather than added to a name.
          if (attributeValue != null && attributeValueEnd == null) {
            attributes.put(attributeName.toString().trim(), attributeValue.toString().trim());
            attributeName = new StringBuilder();
            attributeValue = null;
            attributeValueEnd = null;
          }
          else if (attributeValueEnd != null) {
            attributeValue.append(c);
          }
        }
        else if (c == ';') {
          if (attributeValue != null) {
            if (attributeValueEnd == null) {
              attributes.put(attributeName.toString().trim(), attributeValue.toString().trim());
              attributeName = new StringBuilder();
              attributeValue = null;
              attributeValueEnd = null;
            }
            else {
              attributeValue.append(c);
            }
          }
          // value without '='
          else if (attributeName.length() > 0) {
            attributes.put(attributeName.toString().trim(), "");
            attributeName = new StringBuilder();
            attributeValue = null;
            attributeValueEnd = null;
          }
        }
        else if (c == '"' || c == '\'') {
          if (attributeValue != null) {
            if (attributeValueEnd == null) {
              // A quote opens a quoted value only when it is the first character after '='. A
              // later quote inside an unquoted value is copied literally.
              if (attributeValue.length() == 0) {
                attributeValueEnd = c;
              }
              else {
                attributeValue.append(c);
              }
            }
            else {
              if (attributeValueEnd == c) {
                attributes.put(attributeName.toString().trim(), attributeValue.toString().trim());
                attributeName = new StringBuilder();
                attributeValue = null;
                attributeValueEnd = null;
              }
              else {
                attributeValue.append(c);
              }
            }
          }
        }
        else {
          if (attributeValue != null) {
            attributeValue.append(c);
          }
          else {
            attributeName.append(c);
          }
        }
      }
      
      // Stores the last attribute when the input ends while a value is still open, e.g. an
      // unquoted final value, or a quoted one whose closing quote never came.
      if (attributeValue != null) {
        attributes.put(attributeName.toString().trim(), attributeValue.toString().trim());
      }
    }
  }

  public String getBasePart() {
    return basePart;
  }

  public void setBasePart(String basePart) {
    this.basePart = basePart;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  /**
   * Linear scan ignoring case. Returns the value of the first match in insertion order, or null
   * when no key matches. name must not be null.
   */
  public String getAttribute(String name) {
    for (Entry<String, String> entry : attributes.entrySet()) {
      if (name.equalsIgnoreCase(entry.getKey())) {
        return entry.getValue();
      }
    }
    
    return null;
  }

  public void addAttribute(String name, String value) {
    attributes.put(name, value);
  }

  public String getRawValue() {
    if (rawValue != null) {
      return rawValue;
    }
      
    // Rebuilds the text with every value wrapped in double quotes, written as-is without escaping.
    // For example, base part text/plain with charset=utf-8 gives "text/plain; charset="utf-8"".
    StringBuilder value = new StringBuilder();

    value.append(ObjectUtil.ifNull(basePart, ""));
    
    if (MapUtil.isNotEmpty(attributes)) {
      for (Entry<String, String> entry : attributes.entrySet()) {
        value.append("; ");
        value.append(entry.getKey());
        value.append("=\"");
        value.append(entry.getValue());
        value.append("\"");
      }
    }
      
    return value.toString();
  }
}
