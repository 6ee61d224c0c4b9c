package com.elronor.collaboration.parsers.xml;

import org.xml.sax.SAXException;

  /**
   * Exception used to stop SAX Parser when completed.
   */
class StopParsingException extends SAXException {
    public StopParsingException() {
      super("");
    }
}
