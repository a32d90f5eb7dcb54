package com.raldefen.common.sfdc.internal;

public class MetadataCopier {
}

