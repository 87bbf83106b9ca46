/**
 * Holds two int values, first and second.
 */
class IntPair {
    int first;
    int second;
};
