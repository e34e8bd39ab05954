package models;

/**
 * A detected beacon. Two beacons with the same id are the same beacon.
 */
public class MyBeacon {

    public String id;
    public String nom;
    public Double dist;

    public MyBeacon(String id, String nom, Double dist) {
        this.id = id;
        this.nom = nom;
        this.dist = dist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MyBeacon)) return false;
        MyBeacon b = (MyBeacon) o;
        return id == null ? b.id == null : id.equals(b.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
