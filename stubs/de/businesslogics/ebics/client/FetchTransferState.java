// EBICS replacement (no registry serves the original client library): the state of a download.
package de.businesslogics.ebics.client;

public class FetchTransferState {
}
