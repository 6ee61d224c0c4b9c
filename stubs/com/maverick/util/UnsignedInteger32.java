package com.maverick.util;

public class UnsignedInteger32 {
}
