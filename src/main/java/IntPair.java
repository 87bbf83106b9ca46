class IntPair {
    int xc;
    int yc;
};
