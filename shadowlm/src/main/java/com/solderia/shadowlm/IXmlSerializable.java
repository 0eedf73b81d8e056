package com.solderia.shadowlm;

/**
 * Marks a class that is written to and read from XML.
 */
public interface IXmlSerializable {
}
