/*
 * Declares three constants, ADD, UPDATE and DELETE, with no behaviour attached.
 */
package com.elronor.collaboration.profile;

public enum CloneMode {
    ADD,
    UPDATE,
    DELETE
}
