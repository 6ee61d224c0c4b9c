// Stand-in for the SWIFTNet ASP (application service profile) parser library: the known profiles,
// by file name, with their files.
package com.dalrolia.transport.swiftnet.asp;

import java.io.File;
import java.util.HashMap;

public class ASPCache extends HashMap<String, File> {
}
