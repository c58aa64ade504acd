/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.belrofen.bankmill.helper;

public class PrintDocument {
}
