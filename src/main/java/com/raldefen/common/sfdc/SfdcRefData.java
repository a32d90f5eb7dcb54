package com.raldefen.common.sfdc;

public class SfdcRefData {
}

