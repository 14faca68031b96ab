/*
 * Holds thirteen on/off switches for the event's feature sections, such as schedule, catering,
 * questions, accommodation and several transport options. It is built either from a JSON object,
 * with one key per switch, or by the no-argument constructor, which turns every switch on. After
 * that the values change only through setters.
 */
package cz.daldazo.event.entity.excluded;

import org.json.JSONException;
import org.json.JSONObject;

public class Module {

    private boolean settings;
    private boolean transportationParking;
    private boolean transportationByTrain;
    private boolean transportationByShuttle;
    private boolean transportationByCar;
    private boolean transportation;
    private boolean favoriteMeal;
    private boolean location;
    private boolean contact;
    private boolean accommodation;
    private boolean questions;
    private boolean catering;
    private boolean schedule;

    /**
     * Reads the switches in a fixed order. org.json's getBoolean accepts a boolean or the strings
     * "true"/"false", and throws JSONException for a missing key or any other value.
     */
    public Module(JSONObject object) {
        // A null object reads nothing, so every switch keeps Java's default false, the opposite of
        // the no-argument constructor.
        if(object != null) {
            try {
                // When a key fails, the switches read before it keep their values and the rest
                // stay false. For example, a missing "contact" key leaves schedule, catering,
                // questions and accommodation as read, and the other nine false.
                this.schedule = object.getBoolean("schedule");
                this.catering = object.getBoolean("catering");
                this.questions = object.getBoolean("questions");
                // The JSON key is "accomodation", spelled unlike the field, and the payload must
                // use that exact key.
                this.accommodation = object.getBoolean("accomodation");
                this.contact = object.getBoolean("contact");
                this.location = object.getBoolean("location");
                this.favoriteMeal = object.getBoolean("favoriteMeal");
                this.transportation = object.getBoolean("transportation");
                this.transportationByCar = object.getBoolean("transportationByCar");
                this.transportationByTrain = object.getBoolean("transportationByTrain");
                this.transportationByShuttle = object.getBoolean("transportationByShuttle");
                this.transportationParking = object.getBoolean("transportationParking");
                this.settings = object.getBoolean("settings");
            } catch (JSONException e) {
                // The exception is only printed, and the constructor still returns a Module with
                // the partial values described above.
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns every switch on. Compare the JSON constructor, where a null object gives all false.
     */
    public Module() {
        this.settings = true;
        this.transportationParking = true;
        this.transportationByTrain = true;
        this.transportationByShuttle = true;
        this.transportationByCar = true;
        this.transportation = true;
        this.favoriteMeal = true;
        this.location = true;
        this.contact = true;
        this.accommodation = true;
        this.questions = true;
        this.catering = true;
        this.schedule = true;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isCatering() {
        return catering;
    }

    public void setCatering(boolean catering) {
        this.catering = catering;
    }

    public boolean isQuestions() {
        return questions;
    }

    public void setQuestions(boolean questions) {
        this.questions = questions;
    }

    public boolean isAccommodation() {
        return accommodation;
    }

    public void setAccommodation(boolean accommodation) {
        this.accommodation = accommodation;
    }

    public boolean isContact() {
        return contact;
    }

    public void setContact(boolean contact) {
        this.contact = contact;
    }

    public boolean isLocation() {
        return location;
    }

    public void setLocation(boolean location) {
        this.location = location;
    }

    public boolean isFavoriteMeal() {
        return favoriteMeal;
    }

    public void setFavoriteMeal(boolean favoriteMeal) {
        this.favoriteMeal = favoriteMeal;
    }

    public boolean isTransportation() {
        return transportation;
    }

    public void setTransportation(boolean transportation) {
        this.transportation = transportation;
    }

    public boolean isTransportationByCar() {
        return transportationByCar;
    }

    public void setTransportationByCar(boolean transportationByCar) {
        this.transportationByCar = transportationByCar;
    }

    public boolean isTransportationByTrain() {
        return transportationByTrain;
    }

    public void setTransportationByTrain(boolean transportationByTrain) {
        this.transportationByTrain = transportationByTrain;
    }

    public boolean isTransportationByShuttle() {
        return transportationByShuttle;
    }

    public void setTransportationByShuttle(boolean transportationByShuttle) {
        this.transportationByShuttle = transportationByShuttle;
    }

    public boolean isTransportationParking() {
        return transportationParking;
    }

    public void setTransportationParking(boolean transportationParking) {
        this.transportationParking = transportationParking;
    }

    public boolean isSettings() {
        return settings;
    }

    public void setSettings(boolean settings) {
        this.settings = settings;
    }
}
