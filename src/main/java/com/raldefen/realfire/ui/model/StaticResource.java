/*
 * Adds no members of its own; all behavior comes from Component.
 */
package com.raldefen.realfire.ui.model;

public class StaticResource extends Component {
	
}
