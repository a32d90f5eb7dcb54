package com.raldefen.common.sfdc.model;

public class RetrieveOptions {
}

