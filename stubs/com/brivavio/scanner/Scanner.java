// Stand-in for the device SDK's barcode scanner, which no registry serves. The app only
// declares a field of this type, so the class is empty.
package com.brivavio.scanner;

public class Scanner {
}
