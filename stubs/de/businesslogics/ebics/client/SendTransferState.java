package de.businesslogics.ebics.client;

public class SendTransferState {
}
