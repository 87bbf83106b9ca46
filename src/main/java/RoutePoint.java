/**
 * Route node: coordinates, position, visibility mark, tangent vector and flag.
 */
class RoutePoint {

	int x, y;
	int mark;

	double tangentX, tangentY;

	int position;

	int flag;
}
