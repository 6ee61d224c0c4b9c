package com.maverick.nio;

public class EventLog {
}
