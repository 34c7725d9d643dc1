/* Stand-in for Alloy Forgery's wraith.alloyforgery.forges.ForgeDefinition: the tier, speed, fuel tank and smelt time of one kind of forge. */
package wraith.alloyforgery.forges;

public record ForgeDefinition(int forgeTier, float speedMultiplier, int fuelCapacity, int maxSmeltTime) {
}
