/*
 * Holds one step of a route as three mutable strings (road, oriention and instruction text), each
 * set by the constructor and replaceable through its own setter, with no checks on null or empty
 * values.
 */
package dorlavo.solomo.qinmi.route;

public class RouteStep {
	private String road;
	private String oriention;
	private String instruction;

	public RouteStep(String road, String oriention, String instruction) {
		this.road = road;
		this.oriention = oriention;
		this.instruction = instruction;
	}

	public String getRoad() {
		return road;
	}

	public void setRoad(String road) {
		this.road = road;
	}

	public String getOriention() {
		return oriention;
	}

	public void setOriention(String oriention) {
		this.oriention = oriention;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

}
