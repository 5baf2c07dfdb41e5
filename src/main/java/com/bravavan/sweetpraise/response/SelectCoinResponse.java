package com.bravavan.sweetpraise.response;

/**
 * 免费赞果
 */
public class SelectCoinResponse {
    public boolean ISHAVE;
    public Fruit FRUIT;

    public class Fruit {
        public String ID;
        public String FRUITVAL;
    }
}
