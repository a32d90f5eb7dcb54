package com.raldefen.realfire.internal.connection;

public class ManageConnectionsDialog {
}

