/*
 * Six object access rights, from read through modifyall, with no behavior attached.
 */
package com.raldefen.realfire.internal.compareprosets.objects.model;

/**
 * One object access right that can be granted or revoked for a proset.
 */
public enum ObjectAccessType {
	read, create, update, delete, viewall, modifyall;
}
