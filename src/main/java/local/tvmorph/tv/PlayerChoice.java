/*
 * One selectable option: its label, whether it is current, and the action to run when it is
 * chosen.
 */
package local.tvmorph.tv;

final class PlayerChoice {
    final String label;
    final boolean selected;
    final Runnable apply;
    PlayerChoice(String label, boolean selected, Runnable apply) {
        this.label = label; this.selected = selected; this.apply = apply;
    }
}
