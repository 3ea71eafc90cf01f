/*
 * Three forwarding states: working, being checked, or a communication problem.
 */
package com.weldenor.gdserver.rest.model;

public enum UpnpForwardingState {
    Works,
    Checking,
    CommunicationProblem
}
