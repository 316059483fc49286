/*
 * Holds the layout settings for one drawn connection between a source and a destination element.
 * These are the two element IDs, two optional direction flags, an offset, a spacing value and a
 * label switch. The ID, flag, offset and label setters return this, so calls can be chained. The
 * space setters return nothing. The boxed Boolean flags and the Integer space start as null, so
 * "not set" can be told apart from false or zero.
 */
package pt.bratevex.dif.workflow.bpmn;

public class ConnectionDefinition {


	/**
	 * Destination element ID
	 */
	private String destinationElementID;

	/**
	 * go down
	 */
	private Boolean goDown = null;

	/**
	 * Offset
	 */
	private int offSet = 0;

	/**
	 * outFoward
	 */
	private Boolean outFoward = null;

	/**
	 * Source element ID
	 */
	private String sourceElementID;

	/**
	 * Adjust the connection separation
	 */
	private Integer space;

	/**
	 * Use labels
	 */
	private boolean useLabel = false;

	/**
	 * Only the two IDs are set here. The offset stays 0, labels stay off and the rest stay null.
	 */
	public ConnectionDefinition(String sourceElementID, String destinationElementID) {
		this.sourceElementID = sourceElementID;
		this.destinationElementID = destinationElementID;
	}

	/**
	 * Has the same effect as setSpace. Neither returns this, so a call to either one ends a chain.
	 */
	public void addSpace(int space) {
		this.space = space;
	}

	public String getDestinationElementID() {
		return destinationElementID;
	}

	public ConnectionDefinition setDestinationElementID(String destinationElementID) {
		this.destinationElementID = destinationElementID;
		return this;
	}

	public Boolean getGoDown() {
		return goDown;
	}

	public ConnectionDefinition setGoDown(Boolean goDown) {
		this.goDown = goDown;
		return this;
	}

	public int getOffSet() {
		return offSet;
	}

	public ConnectionDefinition setOffSet(int offSet) {
		this.offSet = offSet;
		return this;
	}

	public Boolean getOutFoward() {
		return outFoward;
	}

	public ConnectionDefinition setOutFoward(Boolean outFoward) {
		this.outFoward = outFoward;
		return this;
	}

	public String getSourceElementID() {
		return sourceElementID;
	}

	public ConnectionDefinition setSourceElementID(String sourceElementID) {
		this.sourceElementID = sourceElementID;
		return this;
	}
	
	/**
	 * Returns null until addSpace or setSpace has been called.
	 */
	public Integer getSpace() {
		return space;
	}

	public void setSpace(int space) {
		this.space = space;
	}

	public boolean isUseLabel() {
		return useLabel;
	}

	public ConnectionDefinition setUseLabel(boolean useLabel) {
		this.useLabel = useLabel;
		return this;
	}

}
