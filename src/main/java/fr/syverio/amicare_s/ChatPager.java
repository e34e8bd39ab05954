/*
 * Pager adapter for the chat screen: position 0 builds the conversation list, position 1 the
 * contact requests, and any other position gives null; the number of pages is the tab_nb passed
 * in.
 */
package fr.syverio.amicare_s;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ChatPager extends FragmentStatePagerAdapter {

    int tab_nb;

    public ChatPager(FragmentManager fm, int tab_nb){
        super (fm);
        this.tab_nb = tab_nb;
    }

    @Override
    public Fragment getItem(int i){
        switch(i){
            case 0:
                return new ChatDialActivity();
            case 1:
                return new ChatContactActivity();
            default:
                return null;
        }
    }

    @Override
    public int getCount(){
        return tab_nb;
    }
}
