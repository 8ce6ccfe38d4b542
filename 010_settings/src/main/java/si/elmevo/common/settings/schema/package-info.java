/**
 * Places the package's bound elements in the Settings schema namespace.
 */
@XmlSchema(namespace = "http://schema.common.example/Settings")
package si.elmevo.common.settings.schema;

import jakarta.xml.bind.annotation.XmlSchema;
