/*
 * Defines a rule set that inherits the 2025 rules and overrides the name, priority, chui wazari
 * value and the penalty disqualification check. Any hansokumake disqualifies. In fights, two chui,
 * or shido plus double-weighted chui reaching 6, disqualify. In newaza, a penalty count reaching
 * the category threshold disqualifies, or reaching 4 when no threshold is known.
 */
package si.elmevo.jtekma.rules.rules2026;

import java.util.Set;

import si.elmevo.jtekma.common.category.AgeCategoryOption;
import si.elmevo.jtekma.common.matches.Match;
import si.elmevo.jtekma.common.matches.MatchPoint;
import si.elmevo.jtekma.common.matches.PointType;
import si.elmevo.jtekma.common.rules.CompetitorType;
import si.elmevo.jtekma.rules.rules2025.CompetitionRules2025;

/**
 * Competition rules 2026.
 *
 */
@SuppressWarnings("nullness")
public class CompetitionRules2026 extends CompetitionRules2025 {

  @Override
  public String getName() {
    return "Rules2026 (JJIF)";
  }

  @Override
  public int getPriority() {
    return 2026;
  }




  /**
   * {@inheritDoc}
   */
  @Override
  public int getChuiWazariValue() { //TODO test this (somewhere in scoring with direct wazari automations)?
    // Fixed value, independent of match or competitor.
    return 2;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDisqualificationByPenalties(Match.Type matchType, CompetitorType competitorType,
      Set<MatchPoint> points, AgeCategoryOption ageCategoryOption) {

    final float hansokumake = getPoints(competitorType, PointType.HANSOKUMAKE, points);
    if (hansokumake > 0) {
      return true;
    }

    if (matchType ==  Match.Type.FIGHT) {
      final float shido = getPoints(competitorType, PointType.SHIDO, points);
      final float chui = getPoints(competitorType, PointType.CHUI, points);
      if (chui >= 2) {
        // 2 chui = hansokumake
        return true;
      }
      // Example: 4 shido and 1 chui give 4 + 1 * 2 = 6, which disqualifies; 5 shido alone do not.
      if (shido + chui * 2 >= 6) {
        // shido (counts as 1) and chui (counts as 2); 6 = hansokumake (and further combinations)
        return true;
      }
    }
    if (matchType == Match.Type.NEWAZA) {
      final float penalty = getPoints(competitorType, PointType.PENALTY, points);

      // A null option or null threshold falls back to 4 penalties.
      if (ageCategoryOption == null ||
          ageCategoryOption.getNewazaPenaltyHansokumake() == null) { // Not known, apply disqualification for 4
        if (penalty >= 4) {
          return true;
        }
      } else {
        final int hansokumakePenalties = ageCategoryOption.getNewazaPenaltyHansokumake();
        if (penalty >= hansokumakePenalties) {
          return true;
        }
      }
    }

    // Match types other than fight and newaza are only disqualified by hansokumake.
    return false;
  }






}
